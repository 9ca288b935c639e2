/*
 * Stand-in for a studio light (a device), used by the start command and tests: the light's Wi-Fi
 * side on one loopback address. HTTP/1.1 on port 80 answers /ver (version JSON), /light/mode (GET:
 * the LightMode JSON; POST with a LightMode JSON: store it, answer the new mode JSON) and /dev
 * ({"res":0}). UDP on port 8668 (header 00 00 00 L op_lo op_hi + payload) answers 0x8001 mode read
 * with two 0x8001 packets of the current mode bytes, stores 0x8000 mode/effect writes, answers 0x8003
 * menu reads with one 0x8003 packet of the menu bytes, stores 0x8002 menu writes, ignores the rest.
 * All answers come from the shared LightState. /dev {"act":"upgrade","uri":…} makes it fetch the
 * firmware image with GET over TLS from its own address (any certificate accepted), reporting
 * "ota_st" true in /ver while it works; an image starting with the text line
 * "version=<a.b.c> part=<p>" then gives it that version and part, anything else leaves them as they
 * were. Plain Java and org.json only.
 */
package com.solsara.standin;

import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class WifiLight {
    public static final int HTTP_PORT = 80;
    public static final int UDP_PORT = 8668;
    private static final int OP_WRITE = 0x8000, OP_READ = 0x8001, OP_MENU_WRITE = 0x8002, OP_MENU_READ = 0x8003;
    /** The first line of a firmware image. */
    private static final Pattern IMAGE_HEADER = Pattern.compile("version=(\\S+) part=(\\S+)");
    /** How long the light takes to write a received image and restart. */
    private static final long FLASH_MS = 3000;

    private final LightState state;
    private final String address;
    private ServerSocket httpSocket;
    private DatagramSocket udpSocket;
    private Thread httpThread;
    private Thread udpThread;
    /** From an upgrade command until the image is applied or the transfer has failed. */
    private volatile boolean upgrading;
    /** The lights on the network now, which the phone's mDNS finds. */
    private static final Set<WifiLight> RUNNING = new CopyOnWriteArraySet<>();

    public WifiLight(LightState state, String address) {
        this.state = state;
        this.address = address;
    }

    public static Set<WifiLight> running() {
        return RUNNING;
    }

    public LightState getState() {
        return state;
    }

    public String getAddress() {
        return address;
    }

    public synchronized void start() throws IOException {
        if (isRunning()) return;
        InetAddress addr = InetAddress.getByName(address);
        ServerSocket http = new ServerSocket();
        http.setReuseAddress(true);
        http.bind(new InetSocketAddress(addr, HTTP_PORT));
        DatagramSocket udp;
        try {
            udp = new DatagramSocket(new InetSocketAddress(addr, UDP_PORT));
        } catch (IOException e) {
            http.close();
            throw e;
        }
        httpSocket = http;
        udpSocket = udp;
        httpThread = new Thread(() -> httpLoop(http), "WifiLight-http-" + address);
        udpThread = new Thread(() -> udpLoop(udp), "WifiLight-udp-" + address);
        httpThread.start();
        udpThread.start();
        RUNNING.add(this);
    }

    /** Closes both sockets; the app then sees the light go offline. */
    public synchronized void stop() {
        RUNNING.remove(this);
        if (httpSocket != null) {
            try {
                httpSocket.close();
            } catch (IOException ignored) {
            }
        }
        if (udpSocket != null) udpSocket.close();
        // the JDK finishes closing a socket only when its blocked thread has left accept/receive
        try {
            if (httpThread != null) httpThread.join(1000);
            if (udpThread != null) udpThread.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        httpSocket = null;
        udpSocket = null;
        httpThread = null;
        udpThread = null;
    }

    public synchronized boolean isRunning() {
        return httpSocket != null && !httpSocket.isClosed();
    }

    // ---- HTTP ----

    private void httpLoop(ServerSocket server) {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                handleHttp(s);
            } catch (IOException e) {
                // closed by stop(), or the client went away
            }
        }
    }

    private void handleHttp(Socket s) throws IOException {
        InputStream in = new BufferedInputStream(s.getInputStream());
        String requestLine = readLine(in);
        if (requestLine == null) return;
        byte[] body = readBody(in);
        String[] parts = requestLine.split(" ");
        String method = parts[0];
        String path = parts.length > 1 ? parts[1] : "";
        String text = new String(body, StandardCharsets.UTF_8);
        int status = 200;
        String answer;
        try {
            if (path.equals("/ver")) {
                answer = versionJson();
            } else if (path.equals("/light/mode")) {
                if (method.equals("POST")) state.writeJson(new JSONObject(text));
                answer = state.readJson().toString();
            } else if (path.equals("/dev") && method.equals("POST")) {
                answer = handleDev(text);
            } else {
                status = 404;
                answer = "";
            }
        } catch (Exception e) {
            status = 400;
            answer = "";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : status == 404 ? " Not Found" : " Bad Request")
                + "\r\nContent-Type: application/json\r\nContent-Length: " + out.length
                + "\r\nConnection: close\r\n\r\n";
        OutputStream os = s.getOutputStream();
        os.write(head.getBytes(StandardCharsets.US_ASCII));
        os.write(out);
        os.flush();
    }

    private String versionJson() throws Exception {
        JSONObject json = new JSONObject();
        json.put("sw", state.getSw());
        json.put("sn", state.getSerial());
        json.put("model", state.getModel());
        json.put("name", state.getName());
        json.put("part", state.getPart());
        json.put("ota_st", upgrading);
        return json.toString();
    }

    /** /dev {"act":"upgrade","uri":…}: the light starts fetching the image and answers at once. */
    private String handleDev(String body) throws Exception {
        JSONObject json = new JSONObject(body);
        if (json.optString("act").equals("upgrade") && json.has("uri") && !upgrading) {
            upgrading = true;
            URI uri = new URI(json.getString("uri"));
            new Thread(() -> upgrade(uri), "WifiLight-upgrade-" + address).start();
        }
        return "{\"res\":0}";
    }

    private void upgrade(URI uri) {
        try {
            byte[] image = fetch(uri);
            int end = 0;
            while (end < image.length && image[end] != '\n') end++;
            Matcher header = IMAGE_HEADER.matcher(new String(image, 0, end, StandardCharsets.US_ASCII));
            if (header.lookingAt()) {
                Thread.sleep(FLASH_MS);
                state.setFirmware(header.group(1), header.group(2));
            }
        } catch (Exception e) {
            // the transfer failed: the light keeps its firmware
        } finally {
            upgrading = false;
        }
    }

    /** GET uri over TLS from this light's address; the body of a 200 answer with all its bytes. */
    private byte[] fetch(URI uri) throws Exception {
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, new TrustManager[]{TRUST_ANY}, null);
        try (Socket s = tls.getSocketFactory().createSocket(InetAddress.getByName(uri.getHost()), uri.getPort(),
                InetAddress.getByName(address), 0)) {
            s.setSoTimeout(10000);
            OutputStream os = s.getOutputStream();
            os.write(("GET " + uri.getRawPath() + " HTTP/1.1\r\nHost: " + uri.getHost() + ":" + uri.getPort()
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            os.flush();
            InputStream in = new BufferedInputStream(s.getInputStream());
            String status = readLine(in);
            if (status == null || !status.split(" ")[1].equals("200")) throw new IOException("answered " + status);
            return readBody(in);
        }
    }

    /** The light has no certificate store: it accepts the phone's self-signed certificate. */
    private static final X509TrustManager TRUST_ANY = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    };

    /** Reads the header lines and then the body of Content-Length bytes; fails if it ends early. */
    private static byte[] readBody(InputStream in) throws IOException {
        int length = 0;
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                length = Integer.parseInt(line.substring(colon + 1).trim());
            }
        }
        byte[] body = new byte[length];
        for (int n = 0; n < length; ) {
            int r = in.read(body, n, length - n);
            if (r < 0) throw new IOException("body ended " + (length - n) + " bytes early");
            n += r;
        }
        return body;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') line.write(c);
        }
        if (c == -1 && line.size() == 0) return null;
        return new String(line.toByteArray(), StandardCharsets.US_ASCII);
    }

    // ---- UDP ----

    private void udpLoop(DatagramSocket socket) {
        byte[] buffer = new byte[1024];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                if (packet.getLength() < 6) continue;
                int op = (buffer[4] & 0xFF) | (buffer[5] & 0xFF) << 8;
                byte[] payload = Arrays.copyOfRange(buffer, 6, packet.getLength());
                switch (op) {
                    case OP_READ:
                        byte[] mode = state.readMode();
                        reply(socket, packet, OP_READ, mode);
                        reply(socket, packet, OP_READ, mode);
                        break;
                    case OP_WRITE:
                        if (payload.length > 0) state.writeMode(payload);
                        break;
                    case OP_MENU_READ:
                        byte[] menu = payload.length > 0 ? state.readMenu(payload[0]) : null;
                        if (menu != null) reply(socket, packet, OP_MENU_READ, menu);
                        break;
                    case OP_MENU_WRITE:
                        if (payload.length > 0) state.writeMenu(payload);
                        break;
                    default:
                        // 0x8004-0x8006 and anything else: ignored
                        break;
                }
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private static void reply(DatagramSocket socket, DatagramPacket from, int op, byte[] payload) throws IOException {
        byte[] out = new byte[6 + payload.length];
        out[4] = (byte) op;
        out[5] = (byte) (op >> 8);
        System.arraycopy(payload, 0, out, 6, payload.length);
        socket.send(new DatagramPacket(out, out.length, from.getSocketAddress()));
    }
}
