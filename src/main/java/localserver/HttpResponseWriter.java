/*
 * Builds the status line and headers of a fixed-length HTTP/1.1 response by hand; callers write
 * the header first, then the body bytes with writeBytes.
 */
package localserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/** Writes the parts of a plain HTTP/1.1 answer (the connection closes after it). */
public class HttpResponseWriter {
    public static void writeHeader(OutputStream out, int contentLength, String mimeType) throws IOException {
        // Writes the headers only; the caller's body must be exactly contentLength bytes.
        writeStatus(out, "200 OK", contentLength, mimeType);
    }

    public static void writeNotFound(OutputStream out, String url) throws IOException {
        // The length counts UTF-8 bytes rather than characters, so Content-Length stays correct
        // for non-ASCII URLs.
        byte[] body = ("Not found: " + url).getBytes(StandardCharsets.UTF_8);
        writeStatus(out, "404 Not Found", body.length, "text/plain");
        writeBytes(out, body);
    }

    public static void writeBytes(OutputStream out, byte[] data) throws IOException {
        out.write(data);
        out.flush();
    }

    public static String getMimeType(String url) {
        // The query and fragment are dropped first, so "cover.jpg?v=2" is looked up as
        // "cover.jpg".
        String type = URLConnection.guessContentTypeFromName(url.replaceAll("[?#].*$", ""));
        return type == null ? "application/octet-stream" : type;
    }

    private static void writeStatus(OutputStream out, String status, int length, String mimeType) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + mimeType + "\r\nContent-Length: " + length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
    }
}
