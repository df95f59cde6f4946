package icons;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

/**
 * Stand-in for the icon service that the app asks for tile icons, which can't be reached from
 * here. It answers /icon?url=SITE&size=N with an N by N PNG of one colour made from SITE, so that
 * each site has its own icon. start() points the JVM's HTTP proxy at it, so the app's requests
 * for the real host land here.
 */
public class IconService {
    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/icon", IconService::answer);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
        return server;
    }

    /** The icon's colour for a site, opaque. */
    public static int color(String site) {
        return 0xFF000000 | site.hashCode();
    }

    static void answer(HttpExchange exchange) throws IOException {
        String site = null;
        int size = 16;
        for (String param : exchange.getRequestURI().getQuery().split("&")) {
            String[] kv = param.split("=", 2);
            if (kv[0].equals("url")) site = kv[1];
            if (kv[0].equals("size")) size = Integer.parseInt(kv[1]);
        }
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        g.setColor(new Color(color(site)));
        g.fillRect(0, 0, size, size);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream out = exchange.getResponseBody()) {
            png.writeTo(out);
        }
    }
}
