/*
 * Plain pair holding a string key and a value of any type.
 */
package app.server;

public class NamedValue {

	public String key;
	public Object value;

	public NamedValue(String key, Object value) {
		this.key = key;
		this.value = value;
	}
}
