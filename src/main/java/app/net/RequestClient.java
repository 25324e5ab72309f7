/*
 * Keeps one TLS link to the server alive. connect builds a socket factory that trusts the given
 * certificate and starts a keep-alive timer and a reader thread. The reader thread connects, reads
 * replies and reconnects after backoff until disconnect. dispatch hands writes to a single writer
 * thread. Requests written but not yet answered wait in the connection's queue, and replies are
 * matched to them in order. The queue is emptied back to the subclass when the link ends.
 */
package app.net;

import android.os.Handler;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import app.util.Logger;

/**
 * Одно TLS-соединение с сервером, которому доверяют только по переданному сертификату.
 * Сообщение в обе стороны: длина (4 байта, big-endian), затем XML в UTF-8. Сервер отвечает на
 * запросы по порядку, поэтому ответ сопоставляется с первым запросом из очереди отправленных.
 * Сеть работает в фоновых потоках; все вызовы наследника идут в главном потоке.
 */
public abstract class RequestClient {

    // Паузы перед повторным подключением: 1, 2, 5, затем 10 секунд.
    private static final int[] RETRY_DELAYS = {1000, 2000, 5000, 10000};

    /**
     * Every subclass callback is posted here, except onDisconnected.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread keeps frames whole and in dispatch order, and the queue order that reply
     * matching depends on comes from this order.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "RequestClient-writer");
        thread.setDaemon(true);
        return thread;
    });
    private SSLSocketFactory socketFactory;
    private String host;
    private int port;
    /**
     * Starts true, so the client is idle until connect succeeds; volatile because the reader
     * thread polls it.
     */
    private volatile boolean stopped = true;
    /**
     * Set and cleared by the reader thread and read by dispatch on other threads; null whenever no
     * handshake has completed.
     */
    private volatile Connection connection;
    private Timer keepAliveTimer;

    /** Вызывается примерно раз в секунду, пока клиент не отключён. */
    protected abstract void checkKeepAlive();

    /** Ответ сервера на запрос request. */
    protected abstract void handleResponse(Request request, String body);

    /** Запрос не отправлен или соединение закрылось раньше ответа. */
    protected abstract void onRequestNotSent(Request request);

    public void onConnected() {
    }

    public void onConnectionChanged(boolean connected) {
    }

    /** Клиент отключён вызовом disconnect(); обрыв соединения сообщает только onConnectionChanged(false). */
    public void onDisconnected() {
    }

    /** Устройство зарегистрировано; состояние соединения от этого не зависит. */
    protected void onRegistered() {
    }

    /**
     * Логин, пароль и версия протокола серверу не нужны: устройство передаётся в каждом запросе.
     */
    public void connect(String host, String port, String login, String password, int protocolVersion, Certificate certificate) {
        try {
            // The keystore starts empty and holds only the given certificate, so it is the sole
            // trust anchor for the handshake.
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            keyStore.setCertificateEntry("server", certificate);
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(keyStore);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trustManagers.getTrustManagers(), null);
            socketFactory = context.getSocketFactory();
            this.host = host;
            // A non-numeric port throws here and is logged, and the client stays stopped with no
            // threads started.
            this.port = Integer.parseInt(port);
        } catch (Exception e) {
            Logger.logException(e);
            return;
        }

        stopped = false;
        keepAliveTimer = new Timer("RequestClient-keepAlive", true);
        // The first tick comes after 1 s and then every 1 s. The daemon timer thread only posts,
        // so checkKeepAlive runs on the main thread.
        keepAliveTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mainHandler.post(() -> checkKeepAlive());
            }
        }, 1000, 1000);

        Thread reader = new Thread(this::run, "RequestClient-reader");
        reader.setDaemon(true);
        reader.start();
    }

    /** Закрывает текущее соединение; поток чтения подключается заново. */
    public void reconnect() {
        // Reads the field once, so a connection swapped in meanwhile is not closed by mistake.
        Connection c = connection;
        if (c != null)
            c.close();
    }

    public void disconnect() {
        // Set before the socket closes, so the reader loop exits instead of reconnecting.
        stopped = true;
        if (keepAliveTimer != null)
            keepAliveTimer.cancel();
        reconnect();
        // Called directly on the caller's thread, not posted.
        onDisconnected();
    }

    /**
     * Без соединения запрос сразу возвращается через onRequestNotSent. Сессию проверяет наследник
     * до вызова, поэтому retryIfSessionFault здесь ничего не меняет.
     */
    public void dispatch(final Request request, boolean retryIfSessionFault) {
        // Uses one snapshot of the field. If that connection closes first, its send rejects the
        // request through onRequestNotSent.
        final Connection c = connection;
        if (c == null) {
            mainHandler.post(() -> onRequestNotSent(request));
            return;
        }
        writer.execute(() -> c.send(request));
    }

    private void run() {
        int failures = 0;
        while (!stopped) {
            Connection c = null;
            try {
                // A plain TCP socket; Connection wraps it in TLS.
                Socket socket = new Socket(host, port);
                c = new Connection(socket);
                // The backoff resets only after a completed handshake, so the first retry after a
                // dropped link waits 1 s.
                failures = 0;
                connection = c;
                // disconnect may have run before connection was set and found nothing to close, so
                // this check closes it here, which makes readReplies fail at once.
                if (stopped)
                    c.close();
                mainHandler.post(() -> {
                    onConnected();
                    onConnectionChanged(true);
                });
                // Blocks until the stream fails or the socket is closed.
                c.readReplies();
            } catch (IOException e) {
                Logger.warn("Соединение с сервером: " + e.getMessage());
            }

            // c is null when the connect or handshake failed, and then no disconnect events are
            // sent.
            if (c != null) {
                // Cleared before draining, so new dispatches go straight to onRequestNotSent.
                // drain then marks the connection closed so late writer-thread sends are rejected
                // too. Unanswered requests are posted before onConnectionChanged(false), so the
                // subclass sees them first.
                connection = null;
                c.close();
                for (final Request request : c.drain())
                    mainHandler.post(() -> onRequestNotSent(request));
                mainHandler.post(() -> onConnectionChanged(false));
            }

            if (stopped)
                break;
            try {
                // Failure counts 0, 1, 2 and 3 or more give waits of 1000, 2000, 5000 and 10000
                // ms. An interrupt ends the loop.
                Thread.sleep(RETRY_DELAYS[Math.min(failures++, RETRY_DELAYS.length - 1)]);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    private class Connection {
        private final Socket socket;
        private final SSLSocket sslSocket;
        private final DataOutputStream out;
        /**
         * Requests written but not yet answered, oldest first. This object's monitor also guards
         * closed.
         */
        private final ArrayDeque<Request> sent = new ArrayDeque<>();
        private boolean closed;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            try {
                // The TLS layer sits on the existing socket; with autoClose true, closing it
                // closes the socket too.
                sslSocket = (SSLSocket) socketFactory.createSocket(socket, host, port, true);
                sslSocket.startHandshake();
                out = new DataOutputStream(sslSocket.getOutputStream());
            } catch (IOException e) {
                // On a failed handshake the raw socket is closed and the error reaches run with c
                // still null.
                socket.close();
                throw e;
            }
        }

        void send(Request request) {
            // Encoded before taking the lock, so the lock is held only briefly.
            byte[] data = request.content.getBytes(StandardCharsets.UTF_8);
            synchronized (sent) {
                if (closed) {
                    mainHandler.post(() -> onRequestNotSent(request));
                    return;
                }
                // Queued before writing so the reply can never arrive before its request is
                // queued. On a write error the request stays queued for drain.
                sent.add(request);
            }
            try {
                // writeInt writes the length as 4 big-endian bytes, followed by the UTF-8 bytes.
                out.writeInt(data.length);
                out.write(data);
                out.flush();
            } catch (IOException e) {
                // Поток чтения тоже получит ошибку и вернёт запрос через onRequestNotSent.
                close();
            }
        }

        void readReplies() throws IOException {
            DataInputStream in = new DataInputStream(sslSocket.getInputStream());
            while (true) {
                // The 4-byte length sets the buffer size; readFully waits for the whole body or
                // throws at end of stream.
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                final String body = new String(data, StandardCharsets.UTF_8);
                final Request request;
                synchronized (sent) {
                    // Each reply takes the oldest queued request; if the queue is empty,
                    // handleResponse receives a null request.
                    request = sent.poll();
                }
                mainHandler.post(() -> handleResponse(request, body));
            }
        }

        List<Request> drain() {
            synchronized (sent) {
                // Set under the same lock that send checks, so every request is either returned
                // here or rejected by send, and none is lost.
                closed = true;
                List<Request> result = new ArrayList<>(sent);
                sent.clear();
                return result;
            }
        }

        // Закрывается нижний сокет: это не ждёт сети и прерывает чтение.
        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                Logger.warn(e.getMessage());
            }
        }
    }
}
