package server;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Images: /images/NAME serves the PNG file stubs/server/data/images/NAME; /images/gen/WxH.png draws a
 * PNG of that size (gradient) for large-image loads.
 */
public class ImageEndpoints {

    private static final Pattern GEN = Pattern.compile("gen/(\\d{1,4})x(\\d{1,4})\\.png");

    static void register(final ReplacementServer s) {
        s.route("/images/", req -> {
            String name = req.path.substring("/images/".length());
            Matcher m = GEN.matcher(name);
            if (m.matches()) {
                return png(draw(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))));
            }
            byte[] b = name.contains("..") ? null : s.readData("images/" + name);
            return b == null ? ReplacementServer.Resp.notFound() : png(b);
        });
    }

    /** Absolute URL of an image on the running server, e.g. for JSON answers of other endpoints. */
    public static String url(ReplacementServer s, String name) {
        return "http://127.0.0.1:" + s.port() + "/images/" + name;
    }

    private static byte[] draw(int w, int h) throws Exception {
        BufferedImage img = new BufferedImage(Math.max(w, 1), Math.max(h, 1), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setPaint(new GradientPaint(0, 0, Color.WHITE, w, h, Color.DARK_GRAY));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static ReplacementServer.Resp png(byte[] b) {
        return new ReplacementServer.Resp(200, "image/png", b);
    }
}
