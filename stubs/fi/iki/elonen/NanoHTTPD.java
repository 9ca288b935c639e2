/*
 * Small HTTPS server written for this app. It stands in for NanoHTTPD (org.nanohttpd 2.3.1 with the
 * firmware-upgrade additions the app expects: Response.UpgradeStatusListener and the 5-argument
 * newFixedLengthResponse). It holds only what FirmwareUpgradeServer uses: an accept loop on a
 * server socket from the given factory, one thread per connection, one GET-style request per
 * connection, a fixed-length response, then the connection is closed.
 */
package fi.iki.elonen;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Serves HTTPS from start(): an accept thread starts one daemon thread per connection, and
 * handle() reads only the request line, headers and query parameters before passing a session to
 * serve(). The returned fixed-length Response is then sent and the socket closed. Unlike
 * NanoHTTPD, it keeps no connection alive and never reads a request body.
 */
public abstract class NanoHTTPD {

    public enum Method {
        /**
         * Only GET is known here; NanoHTTPD's Method also has POST, PUT, DELETE, HEAD and others,
         * so in this stub those give null from lookup.
         */
        GET;

        /** Null for any method other than GET. */
        static Method lookup(String name) {
            return "GET".equals(name) ? GET : null;
        }
    }

    public interface IHTTPSession {
        /** Header names in lower case; "http-client-ip" holds the peer's address. */
        Map<String, String> getHeaders();

        Method getMethod();

        Map<String, String> getParms();
    }

    public static class Response {

        public interface IStatus {
            String getDescription();
        }

        /**
         * Only 200 and 404 exist in this stub, where NanoHTTPD's Status lists many more codes.
         */
        public enum Status implements IStatus {
            OK(200, "OK"),
            NOT_FOUND(404, "Not Found");

            private final int code;
            private final String text;

            Status(int code, String text) {
                this.code = code;
                this.text = text;
            }

            @Override
            public String getDescription() {
                return code + " " + text;
            }
        }

        /** Told 4 when the whole body was sent, -2 when sending failed; msg is the client IP. */
        public interface UpgradeStatusListener {
            void onProgressUpdate(int status, String msg);
        }

        private final IStatus status;
        private final String mimeType;
        private final InputStream data;
        private final long contentLength;
        private final UpgradeStatusListener listener;

        Response(IStatus status, String mimeType, InputStream data, long contentLength,
                 UpgradeStatusListener listener) {
            this.status = status;
            this.mimeType = mimeType;
            this.data = data;
            this.contentLength = data == null ? 0 : contentLength;
            this.listener = listener;
        }

        void send(OutputStream out, String clientIp) {
            try {
                // The head carries only type, length and Connection: close, while NanoHTTPD also
                // sends a Date header and can send chunked or gzipped bodies.
                String head = "HTTP/1.1 " + status.getDescription() + "\r\n"
                        + "Content-Type: " + mimeType + "\r\n"
                        + "Content-Length: " + contentLength + "\r\n"
                        + "Connection: close\r\n\r\n";
                out.write(head.getBytes(StandardCharsets.ISO_8859_1));
                byte[] buf = new byte[16 * 1024];
                long left = contentLength;
                while (left > 0) {
                    int n = data.read(buf, 0, (int) Math.min(buf.length, left));
                    if (n < 0) {
                        throw new IOException("body ended " + left + " bytes early");
                    }
                    out.write(buf, 0, n);
                    left -= n;
                }
                out.flush();
                if (listener != null) {
                    listener.onProgressUpdate(4, clientIp);
                }
            } catch (IOException e) {
                if (listener != null) {
                    listener.onProgressUpdate(-2, clientIp);
                }
            } finally {
                if (data != null) {
                    try {
                        data.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    public static class SecureServerSocketFactory {
        private final SSLServerSocketFactory factory;
        private final String[] sslProtocols;

        /** sslProtocols null keeps the socket's default protocols. */
        public SecureServerSocketFactory(SSLServerSocketFactory factory, String[] sslProtocols) {
            this.factory = factory;
            this.sslProtocols = sslProtocols;
        }

        ServerSocket create() throws IOException {
            SSLServerSocket socket = (SSLServerSocket) factory.createServerSocket();
            // With null, NanoHTTPD enables every protocol the socket supports rather than keeping
            // its defaults.
            if (sslProtocols != null) {
                socket.setEnabledProtocols(sslProtocols);
            }
            return socket;
        }
    }

    public static SSLServerSocketFactory makeSSLSocketFactory(KeyStore keyStore,
                                                              KeyManagerFactory keyManagerFactory) throws IOException {
        try {
            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
            return context.getServerSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public static Response newFixedLengthResponse(String msg) {
        byte[] bytes = msg.getBytes(StandardCharsets.UTF_8);
        return new Response(Response.Status.OK, "text/html; charset=UTF-8",
                new ByteArrayInputStream(bytes), bytes.length, null);
    }

    public static Response newFixedLengthResponse(Response.IStatus status, String mimeType,
                                                  InputStream data, long totalBytes) {
        return new Response(status, mimeType, data, totalBytes, null);
    }

    public static Response newFixedLengthResponse(Response.IStatus status, String mimeType,
                                                  InputStream data, long totalBytes,
                                                  Response.UpgradeStatusListener listener) {
        return new Response(status, mimeType, data, totalBytes, listener);
    }

    private final int port;
    private SecureServerSocketFactory serverSocketFactory;

    public NanoHTTPD(int port) {
        this.port = port;
    }

    public void setServerSocketFactory(SecureServerSocketFactory serverSocketFactory) {
        this.serverSocketFactory = serverSocketFactory;
    }

    public abstract Response serve(IHTTPSession session);

    /** Binds the port and accepts connections on a daemon thread. */
    public void start() throws IOException {
        final ServerSocket listening = serverSocketFactory.create();
        listening.setReuseAddress(true);
        listening.bind(new InetSocketAddress(port));
        Thread acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!listening.isClosed()) {
                    try {
                        final Socket socket = listening.accept();
                        Thread connection = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                handle(socket);
                            }
                        }, "NanoHTTPD connection");
                        connection.setDaemon(true);
                        connection.start();
                    } catch (IOException e) {
                        // accept fails once the socket is closed; the loop test ends it then
                    }
                }
            }
        }, "NanoHTTPD accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    private void handle(Socket socket) {
        try {
            String clientIp = socket.getInetAddress().getHostAddress();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = reader.readLine();
            if (requestLine == null) {
                return;
            }
            String[] parts = requestLine.split(" ");
            if (parts.length < 2) {
                return;
            }
            final Map<String, String> headers = new HashMap<>();
            String line;
            while ((line = reader.readLine()) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                }
            }
            // NanoHTTPD also stores the peer address under "remote-addr", which this stub leaves
            // out.
            headers.put("http-client-ip", clientIp);
            final Method method = Method.lookup(parts[0]);
            final Map<String, String> parms = new HashMap<>();
            int query = parts[1].indexOf('?');
            if (query >= 0) {
                for (String pair : parts[1].substring(query + 1).split("&")) {
                    if (pair.isEmpty()) {
                        continue;
                    }
                    int eq = pair.indexOf('=');
                    String name = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    parms.put(decode(name), decode(value));
                }
            }
            Response response = serve(new IHTTPSession() {
                @Override
                public Map<String, String> getHeaders() {
                    return headers;
                }

                @Override
                public Method getMethod() {
                    return method;
                }

                @Override
                public Map<String, String> getParms() {
                    return parms;
                }
            });
            response.send(socket.getOutputStream(), clientIp);
        } catch (IOException e) {
            // the client went away or the TLS handshake failed; nothing to answer
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static String decode(String s) throws UnsupportedEncodingException {
        return URLDecoder.decode(s, "UTF-8");
    }
}
