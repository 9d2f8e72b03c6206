package localserver;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** Writes the parts of a plain HTTP/1.1 answer (the connection closes after it). */
public class HttpResponseWriter {
    private static final String[][] TYPES = {
            {"htm", "text/html"}, {"html", "text/html"}, {"xhtml", "text/html"}, {"css", "text/css"},
            {"js", "application/x-javascript"}, {"txt", "text/plain"}, {"xml", "text/xml"}, {"png", "image/png"},
            {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"gif", "image/gif"}, {"bmp", "image/bmp"},
            {"svg", "image/svg+xml"}, {"ico", "image/x-icon"}};

    public static void writeHeader(OutputStream out, int contentLength, String mimeType) throws IOException {
        writeStatus(out, "200 OK", contentLength, mimeType);
    }

    public static void writeNotFound(OutputStream out, String url) throws IOException {
        byte[] body = ("Not found: " + url).getBytes(StandardCharsets.UTF_8);
        writeStatus(out, "404 Not Found", body.length, "text/plain");
        writeBytes(out, body);
    }

    public static void writeBytes(OutputStream out, byte[] data) throws IOException {
        out.write(data);
        out.flush();
    }

    /** MIME type by the URL's extension (query and fragment ignored); application/octet-stream if unknown. */
    public static String getMimeType(String url) {
        String path = url.replaceAll("[?#].*$", "");
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        for (String[] t : TYPES) {
            if (t[0].equals(ext)) return t[1];
        }
        return "application/octet-stream";
    }

    private static void writeStatus(OutputStream out, String status, int length, String mimeType) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + mimeType + "\r\nContent-Length: " + length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
    }
}
