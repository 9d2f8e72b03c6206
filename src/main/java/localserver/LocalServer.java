/*
 * Serves the open book's resources over HTTP on the loopback address. setRequestHandler swaps in
 * the book and, on its first call, binds the socket and starts an accept thread that hands each
 * connection to a thread of its own. serve reads only the request line, passes the path to the
 * book and falls back to a 404.
 */
package localserver;

import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.tools.LOG;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** HTTP server on 127.0.0.1 handing each GET path to the open book's serveResource; starts with the first handler. */
public class LocalServer {
    private static final LocalServer INSTANCE = new LocalServer();
    /**
     * Can be swapped at any time; each request reads it once.
     */
    private volatile BaseBook handler;
    private volatile ServerSocket socket;

    public static LocalServer getInstance() {
        return INSTANCE;
    }

    /**
     * synchronized so that two calls can't bind two sockets. A later call only replaces the
     * handler, and the port argument is ignored once the server is running. A failed bind leaves
     * socket null, so the next call tries again.
     */
    public synchronized void setRequestHandler(BaseBook book, int port) {
        handler = book;
        if (isRunning()) return;
        try {
            final ServerSocket s = new ServerSocket(port, 16, InetAddress.getByName("127.0.0.1"));
            socket = s;
            Thread t = new Thread(() -> {
                // Once the socket is closed, accept throws and this check ends the loop.
                while (!s.isClosed()) {
                    try {
                        final Socket c = s.accept();
                        new Thread(() -> serve(c), "LocalServer-req").start();
                    } catch (IOException closed) {
                    }
                }
            }, "LocalServer");
            t.setDaemon(true);
            t.start();
        } catch (IOException e) {
            LOG.e(e);
        }
    }

    public boolean isRunning() {
        ServerSocket s = socket;
        return s != null && !s.isClosed();
    }

    public String getBaseUrl() {
        ServerSocket s = socket;
        // Reports port 0 when no socket has ever been bound.
        return "http://127.0.0.1:" + (s == null ? 0 : s.getLocalPort());
    }

    private void serve(Socket c) {
        try (Socket conn = c; InputStream in = conn.getInputStream()) {
            // For example, "GET /img/a.png?x=1 HTTP/1.1" splits into method, target and version,
            // and the target loses its query before serveResource sees it.
            String[] request = readHead(in).split(" ");
            OutputStream out = new BufferedOutputStream(conn.getOutputStream());
            // Read once, so a handler swap during the request doesn't change which book answers
            // it.
            BaseBook book = handler;
            // Non-GET methods, malformed lines, a missing book or a false from serveResource all
            // get a 404.
            if (request.length < 2 || !"GET".equals(request[0]) || book == null
                    || !book.serveResource(out, request[1].replaceAll("[?#].*$", ""), 0, -1)) {
                HttpResponseWriter.writeNotFound(out, request.length > 1 ? request[1] : "");
            }
            out.flush();
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    private static String readHead(InputStream in) throws IOException {
        StringBuilder all = new StringBuilder();
        int b;
        while ((b = in.read()) != -1) {
            all.append((char) b);
            // Stops at the blank line that ends the headers or at the end of the stream. Each byte
            // maps directly to a char, and only the first line is returned.
            if (all.length() >= 4 && all.lastIndexOf("\r\n\r\n") == all.length() - 4) break;
        }
        int end = all.indexOf("\r\n");
        return end < 0 ? all.toString() : all.substring(0, end);
    }
}
