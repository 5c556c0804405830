// Stand-in for the MetService (https://www.metservice.com) and Bureau of Meteorology
// (http://www.bom.gov.au) servers, which cannot be reached here. Tests and the start command run
// it on 127.0.0.1:443 and :80; the JVM's hosts file and trust store (build/android-resources.sh)
// send the app's own addresses to it. Every answer is computed from the request and
// src/main/res/raw/radars_nz.xml: the radar JSON documents laid out as each range's param03 says,
// BoM loop pages, and PNG images it draws. Anything else gets 404.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class StandInServer {
    public static final String METSERVICE = "https://www.metservice.com";
    public static final String RADAR_IMAGES = "/publicData/webdata/radar-images/";
    /** Frames in each loop, and the minutes between them. */
    public static final int FRAMES = 6;
    public static final int NZ_STEP_MINUTES = 10;
    public static final int AU_STEP_MINUTES = 6;
    /** Colours it draws: rain on the radar images, land under them, marks on overlays. */
    public static final Color RAIN = new Color(0, 160, 0);
    public static final Color LAND = new Color(230, 220, 190);
    public static final Color MARK = Color.BLACK;
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmm");

    /** Every path asked for, in order, so a test can tell what was downloaded. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** While set, every image answers 404, as when the radar service is down. */
    public static volatile boolean imagesDown = false;

    private static boolean started = false;
    private static final List<Element> ranges = new ArrayList<>();
    private static final List<Element> transparencies = new ArrayList<>();

    private StandInServer() {
    }

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/res/raw/radars_nz.xml")).getDocumentElement().getElementsByTagName("*");
        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element) list.item(i);
            if (e.getTagName().equals("range")) {
                ranges.add(e);
            } else if (e.getTagName().equals("transparency")) {
                transparencies.add(e);
            }
        }
        try {
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            https.createContext("/", StandInServer::metService);
            https.start();
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            http.createContext("/", StandInServer::bureau);
            http.start();
        } catch (BindException alreadyRunning) {
            // Another copy in this JVM (another test sandbox) answers already
        }
        started = true;
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "stand-in").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/stand-in/keystore.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /** The frame times of a loop: the last FRAMES steps up to now, oldest first. */
    public static List<ZonedDateTime> frameTimes(int stepMinutes, ZoneId zone) {
        ZonedDateTime now = ZonedDateTime.now(zone).truncatedTo(ChronoUnit.MINUTES);
        ZonedDateTime last = now.minusMinutes(now.getMinute() % stepMinutes);
        List<ZonedDateTime> times = new ArrayList<>();
        for (int i = FRAMES - 1; i >= 0; i--) {
            times.add(last.minusMinutes((long) i * stepMinutes));
        }
        return times;
    }

    private static void metService(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(METSERVICE + path);
        String url = METSERVICE + path;
        List<Element> document = new ArrayList<>();
        for (Element range : ranges) {
            if (range.getAttribute("param00").equals(url)) {
                document.add(range);
            }
        }
        if (!document.isEmpty()) {
            send(exchange, "application/json", json(document).getBytes(StandardCharsets.UTF_8));
            return;
        }
        for (Element transparency : transparencies) {
            String prefix = transparency.getAttribute("param00");
            if (!imagesDown && url.startsWith(prefix) && url.endsWith(".png") && rangeExists(url.substring(prefix.length(), url.length() - 4))) {
                send(exchange, "image/png", layer(Integer.parseInt(transparency.getAttribute("zorder")) < 0));
                return;
            }
        }
        Matcher image = Pattern.compile(Pattern.quote(RADAR_IMAGES) + "([^/]+)/([^/]+)/(\\d{12})\\.png").matcher(path);
        if (image.matches() && !imagesDown && imageSetExists(image.group(1), image.group(2))) {
            send(exchange, "image/png", radar(image.group(3)));
            return;
        }
        send(exchange, null, null);
    }

    private static boolean rangeExists(String id) {
        for (Element range : ranges) {
            if (range.getAttribute("id").equals(id)) {
                return true;
            }
        }
        return false;
    }

    private static boolean imageSetExists(String radar, String imageSet) {
        for (Element range : ranges) {
            if (range.getAttribute("param01").equals(radar) && range.getAttribute("param02").equals(imageSet)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lays the document out as the first range's param03 steps say: steps 0 to 7 lead to the list
     * of radars, 8 names a radar (param01), 9 its image sets, 10 names a set (param02), 11 its
     * images, 12 and 13 an image's path and time. Of a step's choices the first is taken; a number
     * puts the item at that position.
     */
    private static String json(List<Element> document) {
        Map<Integer, String> steps = new LinkedHashMap<>();
        for (String step : document.get(0).getAttribute("param03").split(" \\$ ")) {
            String[] parts = step.split(":");
            steps.put(Integer.parseInt(parts[0].trim()), parts[1].split(",")[0].trim());
        }
        Map<String, List<String>> radars = new LinkedHashMap<>();
        for (Element range : document) {
            radars.computeIfAbsent(range.getAttribute("param01"), k -> new ArrayList<>()).add(range.getAttribute("param02"));
        }
        List<String> radarItems = new ArrayList<>();
        for (Map.Entry<String, List<String>> radar : radars.entrySet()) {
            List<String> sets = new ArrayList<>();
            for (String set : radar.getValue()) {
                List<String> images = new ArrayList<>();
                for (ZonedDateTime time : frameTimes(NZ_STEP_MINUTES, ZoneId.of("Pacific/Auckland"))) {
                    String imagePath = RADAR_IMAGES + radar.getKey() + "/" + set + "/" + time.withZoneSameInstant(ZoneOffset.UTC).format(STAMP) + ".png";
                    images.add(object(steps.get(12), quote(imagePath), steps.get(13), quote(time.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME))));
                }
                sets.add(object(steps.get(10), quote(set), steps.get(11), array(images)));
            }
            radarItems.add(object(steps.get(8), quote(radar.getKey()), steps.get(9), array(sets)));
        }
        String value = object(steps.get(7), array(radarItems));
        value = object(steps.get(6), value);
        // Step 5 picks an item of a list by its index
        List<String> items = new ArrayList<>(Collections.nCopies(Integer.parseInt(steps.get(5)), "{}"));
        items.add(value);
        value = array(items);
        for (int step = 4; step >= 0; step--) {
            value = object(steps.get(step), value);
        }
        return value;
    }

    /** An object of key and value pairs; a numeric key puts the value at that position. */
    private static String object(String... keysAndValues) {
        StringBuilder out = new StringBuilder("{");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = keysAndValues[i];
            if (key.matches("\\d+")) {
                for (int pad = 0; pad < Integer.parseInt(key); pad++) {
                    out.append(quote("unused" + pad)).append(":null,");
                }
            }
            out.append(quote(key)).append(':').append(keysAndValues[i + 1]).append(i + 2 < keysAndValues.length ? "," : "");
        }
        return out.append('}').toString();
    }

    private static String array(List<String> items) {
        return "[" + String.join(",", items) + "]";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void bureau(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add("http://www.bom.gov.au" + path);
        Matcher loop = Pattern.compile("/products/(IDR\\d{2}[0-9A-Z]|national_radar_sat)\\.loop\\.shtml").matcher(path);
        if (loop.matches()) {
            send(exchange, "text/html", loopPage(loop.group(1)).getBytes(StandardCharsets.UTF_8));
        } else if (imagesDown) {
            send(exchange, null, null);
        } else if (path.matches("/radar/[A-Z0-9]+\\.T\\.\\d{12}\\.png")) {
            send(exchange, "image/png", radar(path.split("\\.")[2]));
        } else if (path.matches("/(products/radar_obs|satellite)/[A-Z0-9]+\\.\\w+\\.\\d{12}\\.png")) {
            send(exchange, "image/png", layer(false));
        } else if (path.matches("/products/radar_transparencies/[A-Z0-9]+\\.\\w+\\.png")) {
            send(exchange, "image/png", layer(path.endsWith(".background.png")));
        } else {
            send(exchange, null, null);
        }
    }

    /**
     * A loop page whose script names its images with their UTC times: theImageNames for the
     * radar, theObservationNames for a radar's observations, theSatelliteNames on the national
     * page.
     */
    private static String loopPage(String id) {
        boolean national = id.startsWith("national");
        String product = national ? "IDE00035" : id;
        StringBuilder page = new StringBuilder("<html><head><script type=\"text/javascript\">\n");
        List<ZonedDateTime> times = frameTimes(AU_STEP_MINUTES, ZoneOffset.UTC);
        for (int i = 0; i < times.size(); i++) {
            String stamp = times.get(i).format(STAMP);
            page.append("theImageNames[").append(i).append("] = \"/radar/").append(product).append(".T.").append(stamp).append(".png\";\n");
            if (national) {
                page.append("theSatelliteNames[").append(i).append("] = \"/satellite/IDE00135.visible.").append(stamp).append(".png\";\n");
            } else {
                page.append("theObservationNames[").append(i).append("] = \"/products/radar_obs/").append(product).append(".obs.").append(stamp).append(".png\";\n");
            }
        }
        return page.append("</script></head><body></body></html>\n").toString();
    }

    /** A radar image: clear but for a rain cell whose place follows the frame's time. */
    private static byte[] radar(String stamp) throws IOException {
        BufferedImage image = new BufferedImage(512, 512, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        int minutes = Integer.parseInt(stamp.substring(8, 10)) * 60 + Integer.parseInt(stamp.substring(10, 12));
        g.setColor(RAIN);
        g.fillOval(96 + minutes % 240, 196, 120, 120);
        g.dispose();
        return png(image);
    }

    /** An underlay is solid land; an overlay is clear with a few marks. */
    private static byte[] layer(boolean underlay) throws IOException {
        BufferedImage image = new BufferedImage(512, 512, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        if (underlay) {
            g.setColor(LAND);
            g.fillRect(0, 0, 512, 512);
        } else {
            g.setColor(MARK);
            g.fillRect(40, 40, 8, 8);
            g.fillRect(460, 460, 8, 8);
        }
        g.dispose();
        return png(image);
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        int status = body == null ? 404 : 200;
        if (body == null) {
            type = "text/plain";
            body = "Not Found".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
