// Stand-in for Amazon S3: a path-style object store, /<bucket>/<key>, on loopback.
// PUT stores the bytes (AWS signatures are not checked), GET and HEAD serve them, also through
// presigned URLs (their query parameters are ignored, except response-content-type).
package stubs.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Keeps objects in memory and answers PUT, GET and HEAD on /bucket/key through a hand-written
 * HTTP/1.1 loop. Unlike Amazon S3, it never checks whether a bucket exists. A missing object, an
 * unknown bucket and a path without a key all give NoSuchKey, and no response carries
 * Last-Modified or request-id headers.
 */
public class S3 {

    static final class StoredObject {
        final byte[] data;
        final String contentType, etag;

        StoredObject(byte[] data, String contentType) {
            this.data = data;
            this.contentType = contentType == null ? "application/octet-stream" : contentType;
            this.etag = Store.md5Hex(data);
        }
    }

    /** Objects by "bucket/key". */
    private static final Map<String, StoredObject> OBJECTS = new ConcurrentHashMap<>();
    private static ServerSocket server;

    /**
     * A plain socket server rather than com.sun.net.httpserver, because that one rewrites header
     * names ("Etag") and the AWS SDK looks up "ETag" case-sensitively.
     */
    static synchronized void start(int port) throws IOException {
        if (server != null) return;
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "s3-stand-in");
            t.setDaemon(true);
            return t;
        });
        pool.execute(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    pool.execute(() -> connection(s));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    public static void put(String bucket, String key, byte[] data, String contentType) {
        OBJECTS.put(bucket + "/" + key, new StoredObject(data, contentType));
    }

    public static byte[] get(String bucket, String key) {
        StoredObject o = OBJECTS.get(bucket + "/" + key);
        return o == null ? null : o.data;
    }

    public static byte[] remove(String bucket, String key) {
        StoredObject o = OBJECTS.remove(bucket + "/" + key);
        return o == null ? null : o.data;
    }

    static void clear() { OBJECTS.clear(); }

    /** One keep-alive connection: requests are answered in turn until the client closes. */
    private static void connection(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            String requestLine;
            while ((requestLine = line(in)) != null && !requestLine.isEmpty()) {
                Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (String h = line(in); h != null && !h.isEmpty(); h = line(in)) {
                    int colon = h.indexOf(':');
                    if (colon > 0) headers.put(h.substring(0, colon).trim(), h.substring(colon + 1).trim());
                }
                if ("100-continue".equalsIgnoreCase(headers.get("Expect"))) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                }
                byte[] body;
                if ("chunked".equalsIgnoreCase(headers.get("Transfer-Encoding"))) {
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    for (int n = Integer.parseInt(line(in).split(";")[0].trim(), 16); n > 0;
                            n = Integer.parseInt(line(in).split(";")[0].trim(), 16)) {
                        b.write(in.readNBytes(n));
                        line(in);
                    }
                    while (!line(in).isEmpty()) { /* trailers */ }
                    body = b.toByteArray();
                } else {
                    body = in.readNBytes(Integer.parseInt(headers.getOrDefault("Content-Length", "0")));
                }
                String[] parts = requestLine.split(" ");
                answer(parts[0], parts[1], headers, body, out);
                out.flush();
                if ("close".equalsIgnoreCase(headers.get("Connection"))) return;
            }
        } catch (IOException | RuntimeException e) {
            // connection dropped or unreadable request: nothing more to answer
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) return sb.length() == 0 ? null : sb.toString();
            if (c != '\r') sb.append((char) c);
        }
        return sb.toString();
    }

    private static void answer(String method, String target, Map<String, String> headers, byte[] body, OutputStream out) throws IOException {
        int q = target.indexOf('?');
        String path = URLDecoder.decode((q < 0 ? target : target.substring(0, q)).replace("+", "%2B"), StandardCharsets.UTF_8);
        String name = path.startsWith("/") ? path.substring(1) : path;
        if (System.getProperty("stubs.log") != null) System.out.println("[s3] " + method + " " + path);
        // A path that names only a bucket gives 404 here, where Amazon S3 would list the bucket's
        // objects.
        if (name.indexOf('/') <= 0 || name.endsWith("/")) {
            error(method, 404, "NoSuchKey", name, out);
        } else if (method.equals("PUT")) {
            String sha = headers.get("x-amz-content-sha256"), encoding = headers.get("Content-Encoding");
            if ((sha != null && sha.startsWith("STREAMING-")) || (encoding != null && encoding.contains("aws-chunked"))) {
                body = decodeAwsChunked(body);
            }
            StoredObject o = new StoredObject(body, headers.get("Content-Type"));
            OBJECTS.put(name, o);
            respond(out, 200, "OK", Map.of("ETag", "\"" + o.etag + "\""), new byte[0], false);
        } else if (method.equals("GET") || method.equals("HEAD")) {
            StoredObject o = OBJECTS.get(name);
            if (o == null) {
                error(method, 404, "NoSuchKey", name, out);
                return;
            }
            List<String> type = Backend.Req.parseQuery(q < 0 ? null : target.substring(q + 1)).get("response-content-type");
            // A Range header is ignored and the whole object comes back with 200, where Amazon S3
            // answers 206 with only the requested bytes.
            respond(out, 200, "OK", Map.of("ETag", "\"" + o.etag + "\"", "Content-Type", type == null ? o.contentType : type.get(0)),
                    o.data, method.equals("HEAD"));
        } else {
            // DELETE gets 405 here, though Amazon S3 deletes the object.
            error(method, 405, "MethodNotAllowed", name, out);
        }
    }

    private static void error(String method, int status, String code, String resource, OutputStream out) throws IOException {
        // The Message element repeats the code, where Amazon S3 sends a readable sentence.
        byte[] xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>" + code
                + "</Message><Resource>/" + resource + "</Resource></Error>").getBytes(StandardCharsets.UTF_8);
        respond(out, status, code, Map.of("Content-Type", "application/xml"), xml, method.equals("HEAD"));
    }

    private static void respond(OutputStream out, int status, String reason, Map<String, String> headers, byte[] body,
            boolean headOnly) throws IOException {
        StringBuilder sb = new StringBuilder("HTTP/1.1 " + status + " " + reason + "\r\n");
        headers.forEach((k, v) -> sb.append(k).append(": ").append(v).append("\r\n"));
        sb.append("Content-Length: ").append(body.length).append("\r\n\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (!headOnly) out.write(body);
    }

    /** SigV4 streaming upload body: "<hex size>;chunk-signature=...\r\n<data>\r\n" ... "0;...\r\n\r\n". */
    static byte[] decodeAwsChunked(byte[] b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < b.length) {
            int eol = i;
            while (eol + 1 < b.length && !(b[eol] == '\r' && b[eol + 1] == '\n')) eol++;
            String header = new String(b, i, eol - i, StandardCharsets.ISO_8859_1);
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            i = eol + 2;
            if (size == 0) break;
            out.write(b, i, size);
            i += size + 2;
        }
        return out.toByteArray();
    }

    /** A square PNG of one solid colour (seeded sticker and app images). */
    static byte[] png(int rgb, int size) {
        try {
            BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(rgb));
            g.fillRect(0, 0, size, size);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
