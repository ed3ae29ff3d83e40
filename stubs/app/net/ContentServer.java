package app.net;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the app's content server, which can't be had here. A small HTTP server (JDK
 * com.sun.net.httpserver) on a free loopback port that serves from a content folder it fills on
 * start: catalog.json (instruments and rhythms, names per language), instruments/[idname]/[48 notes].wav,
 * rhythm-samples/[id].wav and images/[id].svg. The lists and zips are built per request from that
 * folder; an unknown id answers 404. Samples are 16-bit 48 kHz stereo WAV with the 44-byte header.
 * Endpoints: /api/instruments?lang=, /api/rhythms?lang=, /files/instruments/[idname],
 * /files/rhythm-samples/[A-B-C], /files/images/[idname].svg.
 */
public class ContentServer {

    private static final int RATE = 48000;
    private static final String[] NOTES = {"c", "cs", "d", "ds", "e", "f", "fs", "g", "gs", "a", "as", "b"};
    private static final String[] LANGS = {"en", "es", "pt"};

    private final HttpServer server;
    private final ExecutorService executor;
    private final File root;

    private ContentServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The client opens each file twice and leaves the first connection unread: one thread per exchange.
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "content-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Fills a new content folder and starts serving it on a free loopback port. */
    public static ContentServer start() throws IOException {
        File root = Files.createTempDirectory("content-server").toFile();
        try {
            generateContent(root);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return new ContentServer(root);
    }

    /** Base address, e.g. http://127.0.0.1:40123 */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Stops serving and removes the content folder. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        delete(root);
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        f.delete();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getQuery();
            String lang = query != null && query.startsWith("lang=") ? query.substring(5) : "en";
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + server.getAddress().getPort());
            if (path.equals("/api/instruments")) {
                sendJson(ex, new JSONObject().put("instruments", instrumentList(lang, base)));
            } else if (path.equals("/api/rhythms")) {
                sendJson(ex, new JSONObject().put("rhythms", rhythmList(lang)));
            } else if (path.startsWith("/files/instruments/")) {
                send(ex, "application/zip", instrumentZip(path.substring("/files/instruments/".length())));
            } else if (path.startsWith("/files/rhythm-samples/")) {
                send(ex, "application/zip", rhythmSampleZip(path.substring("/files/rhythm-samples/".length())));
            } else if (path.startsWith("/files/images/")) {
                send(ex, "image/svg+xml", readFile(new File(root, "images/" + path.substring("/files/images/".length()))));
            } else {
                send(ex, null, null);
            }
        } catch (JSONException e) {
            byte[] body = e.toString().getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(500, body.length);
            ex.getResponseBody().write(body);
        } finally {
            ex.close();
        }
    }

    private void sendJson(HttpExchange ex, JSONObject json) throws IOException {
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        send(ex, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A null body answers 404. Every answer carries its Content-Length. */
    private void send(HttpExchange ex, String type, byte[] body) throws IOException {
        int code = 200;
        if (body == null) {
            code = 404;
            type = "text/plain";
            body = "not found".getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.flush();
    }

    private JSONObject catalog() throws IOException, JSONException {
        return new JSONObject(new String(readFile(new File(root, "catalog.json")), StandardCharsets.UTF_8));
    }

    private static String inLang(JSONObject names, String lang) throws JSONException {
        return names.has(lang) ? names.getString(lang) : names.getString("en");
    }

    /** Only instruments whose files are in the folder are listed. */
    private JSONArray instrumentList(String lang, String base) throws IOException, JSONException {
        JSONArray all = catalog().getJSONArray("instruments");
        JSONArray list = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject in = all.getJSONObject(i);
            String id = in.getString("id");
            boolean melody = in.getString("type").equals("melody");
            File files = melody ? new File(root, "instruments/" + id) : new File(root, "rhythm-samples/" + id.toLowerCase() + ".wav");
            if (!files.exists() || !new File(root, "images/" + id + ".svg").exists()) {
                continue;
            }
            String download = base + (melody ? "/files/instruments/" : "/files/rhythm-samples/") + id;
            list.put(new JSONObject()
                    .put("id", id)
                    .put("name", inLang(in.getJSONObject("name"), lang))
                    .put("classification", in.getString("classification"))
                    .put("classification_name", inLang(in.getJSONObject("classification_name"), lang))
                    .put("type", in.getString("type"))
                    .put("url", download)
                    .put("url_sample_resource", download)
                    .put("url_files_download", download)
                    .put("image", base + "/files/images/" + id + ".svg")
                    .put("pro", in.getString("pro"))
                    .put("gain", in.getDouble("gain"))
                    .put("order", in.getInt("order")));
        }
        return list;
    }

    private JSONArray rhythmList(String lang) throws IOException, JSONException {
        JSONArray all = catalog().getJSONArray("rhythms");
        JSONArray list = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject r = new JSONObject(all.getJSONObject(i).toString());
            r.put("name", inLang(r.getJSONObject("name"), lang));
            list.put(r);
        }
        return list;
    }

    private byte[] instrumentZip(String id) throws IOException {
        File dir = new File(root, "instruments/" + id);
        File[] files = dir.listFiles();
        if (id.isEmpty() || id.contains(".") || id.contains("/") || files == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File f : files) {
                addEntry(zip, id + "/" + f.getName(), readFile(f));
            }
        }
        return bytes.toByteArray();
    }

    /** Built from exactly the ids of the path: [lower(id)].wav and [id].svg each; any unknown id gives 404. */
    private byte[] rhythmSampleZip(String spec) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String id : spec.split("-")) {
                byte[] wav = readFile(new File(root, "rhythm-samples/" + id.toLowerCase() + ".wav"));
                byte[] svg = readFile(new File(root, "images/" + id + ".svg"));
                if (id.isEmpty() || id.contains(".") || id.contains("/") || wav == null || svg == null) {
                    return null;
                }
                addEntry(zip, id.toLowerCase() + ".wav", wav);
                addEntry(zip, id + ".svg", svg);
            }
        }
        return bytes.toByteArray();
    }

    private static void addEntry(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    private static byte[] readFile(File f) throws IOException {
        return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
    }

    // region content folder

    private static void generateContent(File root) throws IOException, JSONException {
        JSONArray instruments = new JSONArray()
                .put(instrument("guitar", "melody", "string", 1300, "false", names("Guitar", "Guitarra", "Violão")))
                .put(instrument("flute", "melody", "wind", 1400, "true", names("Flute", "Flauta", "Flauta")))
                .put(instrument("CB", "rhythm", "percussion", 35, "false", names("Cowbell", "Cencerro", "Chocalho")))
                .put(instrument("TB", "rhythm", "percussion", 36, "false", names("Tambourine", "Pandereta", "Pandeiro")));
        JSONArray rhythms = new JSONArray()
                .put(rhythm("rock_cowbell", names("Rock Cowbell", "Rock con cencerro", "Rock com chocalho"), "Rock", 120,
                        "K,S,H,CB", "K:0-1.0,8-1.0\nS:4-1.0,12-1.0\nH:0-0.8,2-0.8,4-0.8,6-0.8,8-0.8,10-0.8,12-0.8,14-0.8\nCB:0-0.7,4-0.7,8-0.7,12-0.7",
                        "[{\"guitar\":{\"usage\":[\"melody\",\"chord\"],\"required\":1}},{\"bass\":{\"usage\":[\"chord\"],\"required\":1}},{\"pad\":{\"usage\":[\"chord\"],\"required\":0}}]"))
                .put(rhythm("reggaeton_tambourine", names("Reggaeton Tambourine", "Reggaeton con pandereta", "Reggaeton com pandeiro"), "Reggaeton", 95,
                        "K,S,TB", "K:0-1.0,4-1.0,8-1.0,12-1.0\nS:3-1.0,6-1.0,11-1.0,14-1.0\nTB:2-0.6,6-0.6,10-0.6,14-0.6",
                        "[{\"piano\":{\"usage\":[\"melody\",\"chord\"],\"required\":1}},{\"bass\":{\"usage\":[\"chord\"],\"required\":1}}]"));
        write(new File(root, "catalog.json"),
                new JSONObject().put("instruments", instruments).put("rhythms", rhythms).toString(2).getBytes(StandardCharsets.UTF_8));

        for (int i = 0; i < instruments.length(); i++) {
            JSONObject in = instruments.getJSONObject(i);
            String id = in.getString("id");
            if (in.getString("type").equals("melody")) {
                for (int octave = 2; octave <= 5; octave++) {
                    for (int n = 0; n < NOTES.length; n++) {
                        double hz = 440 * Math.pow(2, (12 * (octave + 1) + n - 69) / 12.0);
                        write(new File(root, "instruments/" + id + "/" + NOTES[n] + octave + ".wav"), tone(hz, id.equals("flute")));
                    }
                }
            } else {
                write(new File(root, "rhythm-samples/" + id.toLowerCase() + ".wav"), hit(id.hashCode()));
            }
            write(new File(root, "images/" + id + ".svg"), icon(id));
        }
    }

    private static JSONObject names(String en, String es, String pt) throws JSONException {
        return new JSONObject().put(LANGS[0], en).put(LANGS[1], es).put(LANGS[2], pt);
    }

    private static JSONObject instrument(String id, String type, String classification, int order, String pro, JSONObject name) throws JSONException {
        JSONObject classNames = classification.equals("string") ? names("String", "Cuerda", "Corda")
                : classification.equals("wind") ? names("Wind", "Viento", "Sopro")
                : names("Percussion", "Percusión", "Percussão");
        return new JSONObject().put("id", id).put("name", name).put("type", type).put("classification", classification)
                .put("classification_name", classNames).put("pro", pro).put("gain", 1.0).put("order", order);
    }

    private static JSONObject rhythm(String id, JSONObject name, String style, int bpm, String instruments, String pattern, String settings) throws JSONException {
        return new JSONObject().put("id", id).put("name", name).put("url_sample_resource", "").put("size", 16).put("bpm", bpm)
                .put("beatn", 4).put("beatd", 4).put("orderIndex", 16).put("musicstyle", style).put("pro", "false")
                .put("rhythmInstrumentsList", new JSONArray(("[\"" + instruments + "\"]").replace(",", "\",\"")))
                .put("pattern", pattern).put("rhytmMelodyChordInstruments", new JSONArray(settings));
    }

    /** A decaying tone, 0.3 s; a flute gets a softer attack. */
    private static byte[] tone(double hz, boolean soft) throws IOException {
        int frames = RATE * 3 / 10;
        short[] pcm = new short[frames];
        for (int i = 0; i < frames; i++) {
            double t = (double) i / RATE;
            double env = Math.exp(-t * 6) * (soft ? Math.min(1, t * 40) : 1);
            pcm[i] = (short) (Math.sin(2 * Math.PI * hz * t) * env * 12000);
        }
        return wav(pcm);
    }

    /** A short noise burst, 0.15 s, its colour seeded by the instrument id. */
    private static byte[] hit(int seed) throws IOException {
        Random random = new Random(seed);
        int frames = RATE * 15 / 100;
        double smooth = 0.2 + random.nextDouble() * 0.7;
        short[] pcm = new short[frames];
        double last = 0;
        for (int i = 0; i < frames; i++) {
            last = last * smooth + (random.nextDouble() * 2 - 1) * (1 - smooth);
            pcm[i] = (short) (last * Math.exp(-i * 30.0 / RATE) * 20000);
        }
        return wav(pcm);
    }

    /** Canonical 44-byte RIFF/WAVE header, PCM 16-bit little endian, 48 kHz, stereo (mono signal on both channels). */
    private static byte[] wav(short[] mono) throws IOException {
        int dataLength = mono.length * 4;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(44 + dataLength);
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("RIFF");
        out.writeInt(Integer.reverseBytes(36 + dataLength));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 2));
        out.writeInt(Integer.reverseBytes(RATE));
        out.writeInt(Integer.reverseBytes(RATE * 4));
        out.writeShort(Short.reverseBytes((short) 4));
        out.writeShort(Short.reverseBytes((short) 16));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(dataLength));
        for (short s : mono) {
            out.writeShort(Short.reverseBytes(s));
            out.writeShort(Short.reverseBytes(s));
        }
        return bytes.toByteArray();
    }

    /** One solid circle with the id's initial, coloured by the id. */
    private static byte[] icon(String id) {
        String colour = String.format("#%06x", id.hashCode() & 0x7f7f7f);
        return ("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"48\" height=\"48\" viewBox=\"0 0 48 48\">"
                + "<circle cx=\"24\" cy=\"24\" r=\"22\" fill=\"" + colour + "\"/>"
                + "<text x=\"24\" y=\"31\" font-size=\"20\" text-anchor=\"middle\" fill=\"#ffffff\">"
                + id.substring(0, 1).toUpperCase() + "</text></svg>").getBytes(StandardCharsets.UTF_8);
    }

    private static void write(File f, byte[] data) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    // endregion
}
