/*
 * Stand-in image host for the local server (the images of push messages): GET
 * /images/<width>x<height>/<rrggbb>.png is answered with a PNG of that size in that one colour, made
 * for the request by png(), which also makes EvtavioHandler's banners; a path of another form gets 404.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class ImageHandler implements HttpHandler {
    private static final Pattern PATH = Pattern.compile("/images/([1-9]\\d{0,3})x([1-9]\\d{0,3})/([0-9a-fA-F]{6})\\.png");

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        LocalServer.read(exchange);
        Matcher m = PATH.matcher(exchange.getRequestURI().getPath());
        if (!m.matches()) {
            LocalServer.reply(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        LocalServer.reply(exchange, 200, "image/png",
                png(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3), 16)));
    }

    /** A PNG of the given size in the one colour rgb (0xRRGGBB). */
    static byte[] png(int width, int height, int rgb) throws IOException {
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, rgb);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
