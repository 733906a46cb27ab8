// Stand-in for the theme gallery (the server a theme link's preview, CustomThemePreviewActivity,
// asks at the address of the "idm_pref_theme_gallery_url" setting), which can't be had here. It
// serves the themes it is given on 127.0.0.1: /theme/id/N answers theme N as the preview parses
// it, the DownloadedTheme fields as JSON (title, author, description, its theme's colours, dark
// or light, download count, date) with its picture, a small solid PNG drawn here, as Base64; a
// theme it doesn't hold is 404.
package idm.internet.download.manager;

import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import app.download.DownloadUtils;

public class ThemeGallery {

    private final HttpServer server;
    private final Map<Integer, DownloadedTheme> themes = new ConcurrentHashMap<>();

    public ThemeGallery() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/theme/id/", this::answer);
        server.start();
    }

    /** The gallery's address, for the setting. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Serves theme under its id, its picture a square of pictureColor. */
    public void add(DownloadedTheme theme, int pictureColor) throws IOException {
        theme.setScreenshotBase64(Base64.encodeToString(solidPng(16, pictureColor), Base64.NO_WRAP));
        themes.put(theme.getId(), theme);
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        DownloadedTheme theme = themes.get(DownloadUtils.parseThemeId(path.substring(path.lastIndexOf('/') + 1)));
        byte[] body = (theme != null ? DownloadUtils.getGson().toJson(theme) : "No theme at " + path).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", theme != null ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(theme != null ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A PNG of size × size pixels, all of color (RGB). */
    private static byte[] solidPng(int size, int color) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < size; y++) {
                out.write(0); // the row's filter: none
                for (int x = 0; x < size; x++) {
                    out.write(new byte[]{(byte) (color >> 16), (byte) (color >> 8), (byte) color});
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        // Width, height, 8 bits per sample, colour type 2 (RGB), no interlace.
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2).array());
        chunk(png, "IDAT", pixels.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        png.write(ByteBuffer.allocate(4).putInt(data.length).array());
        png.write(name);
        png.write(data);
        png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
