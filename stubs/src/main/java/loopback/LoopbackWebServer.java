// Stands in for the vendor's web services (update check, todo service, outbound messages, metrics upload,
// cloud settings, rename device, token exchange, remote configuration): one small HTTP/1.1 server on
// 127.0.0.1 and a free port that answers each request from the responses the run provides (by method and
// path) and records each request it receives. Header names keep their case both ways.
package loopback;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;

public final class LoopbackWebServer implements Closeable {
    public static final class Response {
        public final int status; public final byte[] body; public final List<String[]> headers = new ArrayList<>();
        volatile boolean served;
        public Response(int status, byte[] body, String... headerPairs) {
            this.status = status; this.body = body == null ? new byte[0] : body;
            for (int i = 0; i + 1 < headerPairs.length; i += 2) headers.add(new String[] {headerPairs[i], headerPairs[i + 1]});
        }
    }

    public static final class Request {
        public final String method, path; public final List<String[]> headers; public final byte[] body;
        Request(String method, String path, List<String[]> headers, byte[] body) { this.method = method; this.path = path; this.headers = headers; this.body = body; }
        /** First value of the named header (name matched ignoring case), or null. */
        public String header(String name) { for (String[] h : headers) if (h[0].equalsIgnoreCase(name)) return h[1]; return null; }
        public String bodyString() { return new String(body, StandardCharsets.UTF_8); }
        @Override public String toString() { return method + " " + path; }
    }

    private final ServerSocket socket;
    private final Map<String, Deque<Response>> responses = new ConcurrentHashMap<>();
    private final List<Request> received = new CopyOnWriteArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "loopback-web"); t.setDaemon(true); return t; });

    public LoopbackWebServer() throws IOException {
        socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        pool.execute(this::acceptLoop);
    }

    public int getPort() { return socket.getLocalPort(); }
    /** "http://127.0.0.1:PORT" + path. */
    public String url(String path) { return "http://127.0.0.1:" + getPort() + path; }

    /**
     * Queues an answer for METHOD ("*" = any) and PATH (query ignored; "*" = any path). Answers queued for one
     * key are given in order; the last one keeps being given until another is queued. Unmatched requests get 404.
     */
    public LoopbackWebServer respond(String method, String path, Response r) {
        Deque<Response> q = responses.computeIfAbsent(method + " " + path, k -> new ConcurrentLinkedDeque<>());
        // If the only queued answer has already been served, it is dropped, so the new one
        // replaces it instead of waiting behind it.
        synchronized (q) { if (q.size() == 1 && q.peek().served) q.clear(); q.add(r); }
        return this;
    }
    public LoopbackWebServer respond(String method, String path, int status, String body, String... headerPairs) {
        return respond(method, path, new Response(status, body == null ? null : body.getBytes(StandardCharsets.UTF_8), headerPairs));
    }

    /** Requests received so far, in order of arrival. */
    public List<Request> requests() { return new ArrayList<>(received); }
    public Request lastRequest() { return received.isEmpty() ? null : received.get(received.size() - 1); }

    @Override public void close() { try { socket.close(); } catch (IOException ignored) { } pool.shutdownNow(); }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try { Socket s = socket.accept(); pool.execute(() -> serve(s)); } catch (IOException e) { return; }
        }
    }

    private Response pick(String method, String path) {
        // Lookup goes from most to least specific: exact method and path, then any method with the
        // path, then the method with any path, then any of both; for example, GET /a with only "*
        // *" queued gets that answer.
        for (String key : new String[] {method + " " + path, "* " + path, method + " *", "* *"}) {
            Deque<Response> q = responses.get(key);
            if (q != null && !q.isEmpty()) { synchronized (q) { Response r = q.size() > 1 ? q.poll() : q.peek(); r.served = true; return r; } }
        }
        return new Response(404, null);
    }

    private void serve(Socket s) {
        try (Socket sock = s; InputStream in = new BufferedInputStream(sock.getInputStream()); OutputStream out = sock.getOutputStream()) {
            String line = readLine(in);
            if (line == null || line.isEmpty()) return;
            String[] parts = line.split(" ");
            List<String[]> headers = new ArrayList<>();
            for (String h; (h = readLine(in)) != null && !h.isEmpty(); ) {
                int c = h.indexOf(':'); if (c > 0) headers.add(new String[] {h.substring(0, c).trim(), h.substring(c + 1).trim()});
            }
            Request probe = new Request(parts[0], parts[1], headers, null);
            if ("100-continue".equalsIgnoreCase(probe.header("Expect"))) { out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1)); out.flush(); }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if ("chunked".equalsIgnoreCase(probe.header("Transfer-Encoding"))) {
                // Chunk sizes are hex; a zero-size chunk ends the body, and trailer lines are read
                // up to the blank line.
                for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; ) { copy(in, body, n); readLine(in); }
                while (!readLine(in).isEmpty()) { }
            } else if (probe.header("Content-Length") != null) {
                copy(in, body, Integer.parseInt(probe.header("Content-Length")));
            }
            received.add(new Request(parts[0], parts[1], headers, body.toByteArray()));
            String path = parts[1].contains("?") ? parts[1].substring(0, parts[1].indexOf('?')) : parts[1];
            Response r = pick(parts[0], path);
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(r.status).append(" Loopback\r\n");
            for (String[] h : r.headers) head.append(h[0]).append(": ").append(h[1]).append("\r\n");
            // Each connection carries one request: the answer always closes it and sets
            // Content-Length from the body, even for HEAD, whose body is not written.
            head.append("Content-Length: ").append(r.body.length).append("\r\nConnection: close\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            if (!"HEAD".equals(parts[0])) out.write(r.body);
            out.flush();
        } catch (IOException | RuntimeException ignored) {
        }
    }

    private static void copy(InputStream in, OutputStream out, int n) throws IOException {
        byte[] buf = new byte[8192];
        while (n > 0) { int r = in.read(buf, 0, Math.min(n, buf.length)); if (r < 0) throw new EOFException(); out.write(buf, 0, r); n -= r; }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c; (c = in.read()) != -1; ) { if (c == '\n') return sb.toString(); if (c != '\r') sb.append((char) c); }
        return sb.length() == 0 ? null : sb.toString();
    }
}
