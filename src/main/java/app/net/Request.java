/*
 * A plain holder that pairs a request's XML text with a caller tag.
 */
package app.net;

/**
 * Запрос к серверу: полный XML-текст запроса и объект, который возвращается вместе с ответом.
 */
public class Request {
    public String content;
    public Object tag;
}
