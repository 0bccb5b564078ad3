/*
 * Stand-in for the RICOH THETA and Insta360 ONE X cameras' Wi-Fi HTTP API, the Open Spherical Camera
 * API (levels 1 and 2): GET /osc/info, POST or GET /osc/state, POST /osc/checkForUpdates,
 * POST /osc/commands/execute {name, parameters} and POST /osc/commands/status {id}, plus the file
 * download of any file below the camera's storage folder at its path (each entry's fileUrl, "?type=thumb"
 * for a thumbnail). One instance plays one camera. Its pictures are the files of one folder below its
 * storage, newest first (the ONE X's DCIM/Camera01 is shared with the SDK's in-process camera stand-in).
 * camera.takePicture draws a new 2:1 equirectangular JPEG (another look with the HDR option, EXIF GPS
 * from the gpsInfo option), and the live preview is an MJPEG multipart stream of drawn frames. The
 * image helpers here also serve the other stand-ins.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import standin.server.StandInServer.Call;
import standin.server.StandInServer.Fail;

final class Cameras implements StandInServer.Route {
    private static final int WIDTH = 2048, HEIGHT = 1024;

    private final String make, model, namePattern, address, pictureDir;
    private final File root, folder;
    private final JsonObject options = new JsonObject();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final Map<String, JsonObject> commands = new ConcurrentHashMap<>();
    private final AtomicInteger counter = new AtomicInteger();
    private volatile String latestFile = "";

    /**
     * namePattern: String.format pattern of a new picture's name, given the time (yyyyMMdd_HHmmss) and a
     * number; pictureDir: the pictures' folder below the storage folder root.
     */
    Cameras(String make, String model, String namePattern, String address, File root, String pictureDir) {
        this.make = make;
        this.model = model;
        this.namePattern = namePattern;
        this.address = address;
        this.root = root;
        this.pictureDir = pictureDir;
        this.folder = new File(root, pictureDir);
        folder.mkdirs();
        options.add("gpsInfo", JsonParser.parseString("{\"lat\":65535,\"lng\":65535}"));
        options.addProperty("captureMode", "image");
        options.addProperty("_filter", "off");
        options.addProperty("hdr", "off");
        options.addProperty("exposureProgram", 2);
        options.add("fileFormat", JsonParser.parseString("{\"type\":\"jpeg\",\"width\":" + WIDTH + ",\"height\":" + HEIGHT + "}"));
    }

    @Override
    public void handle(Call c) throws Exception {
        if (c.path.equals("/osc/info")) {
            JsonObject info = new JsonObject();
            info.addProperty("manufacturer", make);
            info.addProperty("model", model);
            // The serial number here is the address's hash, zero-padded to eight digits, and the
            // firmware version is fixed at 1.0.0, where a real camera reports its own.
            info.addProperty("serialNumber", String.format("%08d", Math.abs(address.hashCode()) % 100000000));
            info.addProperty("firmwareVersion", "1.0.0");
            info.addProperty("gps", true);
            info.addProperty("gyro", true);
            info.add("api", JsonParser.parseString("[\"/osc/info\",\"/osc/state\",\"/osc/checkForUpdates\",\"/osc/commands/execute\",\"/osc/commands/status\"]"));
            info.add("apiLevel", JsonParser.parseString("[1,2]"));
            int port = Integer.parseInt(address.substring(address.lastIndexOf(':') + 1));
            info.add("endpoints", JsonParser.parseString("{\"httpPort\":" + port + ",\"httpUpdatesPort\":" + port + "}"));
            c.json(200, info);
        } else if (c.path.equals("/osc/state") || c.path.equals("/osc/checkForUpdates")) {
            JsonObject answer = new JsonObject();
            // Every state answer here reports a full battery, idle capture and unchanged storage,
            // whatever has happened. The fingerprint changes only when the counter rises.
            // /osc/checkForUpdates gets this same full state body at once.
            String fingerprint = "FIG_" + counter.get();
            answer.addProperty("fingerprint", fingerprint);
            answer.addProperty("stateFingerprint", fingerprint);
            answer.addProperty("throttleTimeout", 1);
            JsonObject state = new JsonObject();
            state.addProperty("sessionId", sessions.isEmpty() ? "" : sessions.iterator().next());
            state.addProperty("batteryLevel", 1.0);
            state.addProperty("storageChanged", false);
            state.addProperty("_captureStatus", "idle");
            state.addProperty("_latestFileUri", latestFile);
            state.addProperty("_latestFileUrl", latestFile.isEmpty() ? "" : url(latestFile));
            answer.add("state", state);
            c.json(200, answer);
        } else if (c.path.equals("/osc/commands/execute") && c.method.equals("POST")) {
            execute(c, c.json().getAsJsonObject());
        } else if (c.path.equals("/osc/commands/status") && c.method.equals("POST")) {
            JsonElement id = c.json().getAsJsonObject().get("id");
            JsonObject command = id == null ? null : commands.get(id.getAsString());
            if (command == null) {
                throw error("camera.status", "invalidParameterValue", "no such command id");
            }
            c.json(200, command);
        } else if (c.method.equals("GET")) {
            File file = new File(root, c.path).getCanonicalFile();
            if (!file.isFile() || !file.getPath().startsWith(root.getCanonicalPath() + File.separator)) {
                throw new Fail(404, 404, "not found");
            }
            c.send(200, "image/jpeg", "thumb".equals(c.query.get("type")) ? scaled(file, 320) : Files.readAllBytes(file.toPath()));
        } else {
            throw new Fail(404, 404, "not found");
        }
    }

    private void execute(Call c, JsonObject body) throws Exception {
        String name = body.has("name") ? body.get("name").getAsString() : "";
        JsonObject p = body.has("parameters") ? body.getAsJsonObject("parameters") : new JsonObject();
        // Only a sessionId that is sent is checked. Commands sent without one run anyway, although
        // a level 1 camera requires a session for most commands.
        if (p.has("sessionId") && !sessions.contains(p.get("sessionId").getAsString())) {
            throw error(name, "invalidSessionId", "unknown session");
        }
        JsonObject results = new JsonObject();
        switch (name) {
            case "camera.startSession":
            case "camera.updateSession":
                String session = p.has("sessionId") ? p.get("sessionId").getAsString() : "SID_" + counter.incrementAndGet();
                sessions.add(session);
                results.addProperty("sessionId", session);
                results.addProperty("timeout", 180);
                break;
            case "camera.closeSession":
                sessions.remove(String.valueOf(p.get("sessionId")).replace("\"", ""));
                break;
            case "camera.setOptions":
                if (!p.has("options")) {
                    throw error(name, "missingParameter", "options");
                }
                // Options are stored as sent, with no check of name or value, unlike a real
                // camera, which rejects options it does not support. Whatever is set comes back
                // from camera.getOptions, and _filter, hdr and gpsInfo change the next picture.
                p.getAsJsonObject("options").entrySet().forEach(e -> options.add(e.getKey(), e.getValue()));
                counter.incrementAndGet();
                break;
            case "camera.getOptions":
                JsonObject values = new JsonObject();
                for (JsonElement option : p.has("optionNames") ? p.getAsJsonArray("optionNames") : new JsonArray()) {
                    String key = option.getAsString();
                    if (key.equals("remainingPictures")) {
                        // remainingPictures is not a stored count here but the free space divided
                        // by 2 MiB. For example, 1 GiB free gives 512.
                        values.addProperty(key, folder.getUsableSpace() / (2L * 1024 * 1024));
                    } else if (options.has(key)) {
                        values.add(key, options.get(key));
                    }
                }
                results.add("options", values);
                break;
            case "camera.takePicture":
                if (folder.getUsableSpace() < 2L * 1024 * 1024) {
                    throw error(name, "serviceUnavailable", "the storage is full");
                }
                // The picture is drawn and written before any answer is sent, yet the answer still
                // says inProgress with completion 0. The stored command is already done, so the
                // first camera.status poll returns the file at once.
                String file = takePicture();
                JsonObject done = new JsonObject();
                String id = String.valueOf(counter.incrementAndGet());
                done.addProperty("name", name);
                done.addProperty("id", id);
                done.addProperty("state", "done");
                results.addProperty("fileUri", file);
                results.addProperty("fileUrl", url(file));
                done.add("results", results);
                commands.put(id, done);
                JsonObject progress = done.deepCopy();
                progress.addProperty("state", "inProgress");
                progress.remove("results");
                progress.add("progress", JsonParser.parseString("{\"completion\":0.0}"));
                c.json(200, progress);
                return;
            case "camera._listAll":
            case "camera.listImages":
            case "camera.listFiles":
                list(p, results);
                break;
            case "camera.getImage":
                File image = file(p.has("fileUri") ? p.get("fileUri").getAsString() : "");
                boolean thumb = p.has("_type") && p.get("_type").getAsString().equals("thumb");
                int maxSize = p.has("maxSize") ? p.get("maxSize").getAsInt() : 0;
                c.send(200, "image/jpeg", thumb ? scaled(image, 320) : maxSize > 0 ? scaled(image, maxSize) : Files.readAllBytes(image.toPath()));
                return;
            case "camera.delete":
                List<File> doomed = new ArrayList<>();
                JsonArray names = p.has("fileUrls") ? p.getAsJsonArray("fileUrls") : new JsonArray();
                if (p.has("fileUri")) {
                    names.add(p.get("fileUri"));
                }
                for (JsonElement n : names) {
                    doomed.addAll(Arrays.asList(n.getAsString().matches("all|image") ? files() : new File[]{file(n.getAsString())}));
                }
                doomed.forEach(File::delete);
                counter.incrementAndGet();
                break;
            case "camera._getLivePreview":
            case "camera.getLivePreview":
                livePreview(c);
                return;
            default:
                throw error(name, "unknownCommand", "unknown command: " + name);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("name", name);
        answer.addProperty("state", "done");
        answer.add("results", results);
        c.json(200, answer);
    }

    /** Entries of camera._listAll / listImages (level 1, continuationToken) and listFiles (level 2, startPosition). */
    private void list(JsonObject p, JsonObject results) throws IOException {
        String type = p.has("fileType") ? p.get("fileType").getAsString() : "all";
        File[] files = Arrays.stream(files()).filter(f -> type.equals("all")
                || f.getName().matches("(?i).*\\.(mp4|insv|mov)") == type.equals("video")).toArray(File[]::new);
        int start = p.has("startPosition") ? p.get("startPosition").getAsInt()
                : p.has("continuationToken") ? Integer.parseInt(p.get("continuationToken").getAsString()) : 0;
        int count = p.has("entryCount") ? p.get("entryCount").getAsInt() : files.length;
        // maxThumbSize only switches thumbnails on here; its value is ignored, and each thumbnail
        // is 320 pixels wide.
        boolean thumbs = (p.has("includeThumb") && p.get("includeThumb").getAsBoolean())
                || (p.has("maxThumbSize") && !p.get("maxThumbSize").isJsonNull() && p.get("maxThumbSize").getAsInt() > 0);
        JsonArray entries = new JsonArray();
        SimpleDateFormat date = new SimpleDateFormat("yyyy:MM:dd HH:mm:ssXXX");
        for (int i = start; i < Math.min(files.length, start + count); i++) {
            File f = files[i];
            int[] size = size(f);
            JsonObject e = new JsonObject();
            e.addProperty("name", f.getName());
            e.addProperty("uri", f.getName());
            e.addProperty("fileUrl", url(f.getName()));
            e.addProperty("size", f.length());
            e.addProperty("dateTimeZone", date.format(new Date(f.lastModified())));
            e.addProperty("width", size[0]);
            e.addProperty("height", size[1]);
            // isProcessed, the empty previewUrl and the equirectangular projection are the same
            // for every entry, videos included.
            e.addProperty("isProcessed", true);
            e.addProperty("previewUrl", "");
            e.addProperty("_projectionType", "Equirectangular");
            if (thumbs) {
                e.addProperty("thumbnail", Base64.getEncoder().encodeToString(scaled(f, 320)));
            }
            entries.add(e);
        }
        results.add("entries", entries);
        results.addProperty("totalEntries", files.length);
        if (start + count < files.length) {
            results.addProperty("continuationToken", String.valueOf(start + count));
        }
    }

    private synchronized String takePicture() throws IOException {
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File file;
        int number = files().length + 1;
        do {
            file = new File(folder, String.format(namePattern, time, number++));
        } while (file.exists());
        String filter = options.get("_filter").getAsString() + " " + options.get("hdr").getAsString();
        boolean hdr = filter.toLowerCase().replace("off", "").contains("hdr");
        JsonObject gps = options.get("gpsInfo").isJsonObject() ? options.getAsJsonObject("gpsInfo") : new JsonObject();
        double lat = gps.has("lat") ? gps.get("lat").getAsDouble() : 65535, lng = gps.has("lng") ? gps.get("lng").getAsDouble() : 65535;
        byte[] jpeg = jpeg(panorama(WIDTH, HEIGHT, file.getName().hashCode(), hdr));
        Files.write(file.toPath(), withExif(jpeg, make, model, new Date(),
                Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[]{lat, lng} : null));
        latestFile = file.getName();
        return latestFile;
    }

    /** The MJPEG stream: multipart/x-mixed-replace parts of drawn 640x320 frames, about ten a second, until the client goes. */
    private void livePreview(Call c) throws Exception {
        c.exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=\"---osclivepreview---\"");
        c.exchange.sendResponseHeaders(200, 0);
        BufferedImage scene = panorama(640, 320, address.hashCode(), false);
        BufferedImage frame = new BufferedImage(640, 320, BufferedImage.TYPE_INT_RGB);
        try (OutputStream out = c.exchange.getResponseBody()) {
            // The stream ends by itself after 6000 frames, about ten minutes at 100 ms a frame,
            // where a camera streams until the client stops it. Each frame shifts the same drawn
            // scene 8 pixels and wraps it round.
            for (int i = 0; i < 6000; i++) {
                Graphics2D g = frame.createGraphics();
                int shift = (i * 8) % 640;
                g.drawImage(scene, -shift, 0, null);
                g.drawImage(scene, 640 - shift, 0, null);
                g.dispose();
                byte[] jpeg = jpeg(frame);
                out.write(("---osclivepreview---\r\nContent-type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.write(jpeg);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException clientWentAway) {
            // the preview ends when the app closes the stream
        }
    }

    private File[] files() {
        File[] files = folder.listFiles(f -> f.isFile() && !f.isHidden());
        files = files == null ? new File[0] : files;
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).thenComparing(File::getName).reversed());
        return files;
    }

    /** The camera's file that a fileUri, fileUrl or /files/ path names. */
    private File file(String uri) {
        File file = new File(folder, uri.substring(uri.lastIndexOf('/') + 1));
        if (!file.isFile()) {
            throw error("camera", "invalidParameterValue", "no such file: " + uri);
        }
        return file;
    }

    private String url(String name) {
        return "http://" + address + "/" + pictureDir + "/" + name;
    }

    private static Fail error(String command, String code, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("name", command);
        body.addProperty("state", "error");
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        body.add("error", error);
        return new Fail(400, body);
    }

    // ---------------------------------------------------------------- images

    /** A drawn 2:1 equirectangular scene: sky, ground, blocks along the horizon, a sun; the HDR look is brighter. */
    static BufferedImage panorama(int w, int h, long seed, boolean hdr) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Random r = new Random(seed);
        Color sky = hdr ? new Color(140, 195, 255) : new Color(60, 120, 200);
        g.setPaint(new GradientPaint(0, 0, sky.darker().darker(), 0, h / 2f, sky));
        g.fillRect(0, 0, w, h / 2);
        g.setPaint(new GradientPaint(0, h / 2f, hdr ? new Color(150, 130, 95) : new Color(110, 90, 60), 0, h, new Color(50, 40, 30)));
        g.fillRect(0, h / 2, w, h - h / 2);
        for (int i = 0; i < 14; i++) {
            g.setColor(new Color(30 + r.nextInt(200), 30 + r.nextInt(200), 30 + r.nextInt(200)));
            int bw = w / 30 + r.nextInt(w / 14), bh = h / 12 + r.nextInt(h / 4), x = r.nextInt(w);
            g.fillRect(x, h / 2 - bh, bw, bh);
            g.fillRect(x - w, h / 2 - bh, bw, bh);
        }
        g.setColor(hdr ? Color.WHITE : new Color(255, 230, 150));
        g.fillOval(r.nextInt(w - h / 10), h / 10, h / 10, h / 10);
        g.setColor(Color.RED);
        g.fillRect(w / 2 - 2, h / 2 - h / 30, 4, h / 15);
        g.dispose();
        return img;
    }

    static byte[] jpeg(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** The image's width and height, read from its header. */
    static int[] size(File file) throws IOException {
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) {
                return new int[]{0, 0};
            }
            ImageReader reader = readers.next();
            reader.setInput(in);
            return new int[]{reader.getWidth(0), reader.getHeight(0)};
        }
    }

    /** A JPEG copy of the image at the given width (read subsampled, so large images stay cheap). */
    static byte[] scaled(File file, int width) throws IOException {
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) {
                throw new IOException("not an image: " + file);
            }
            ImageReader reader = readers.next();
            reader.setInput(in);
            int w = reader.getWidth(0), h = reader.getHeight(0), step = Math.max(1, w / width);
            ImageReadParam param = reader.getDefaultReadParam();
            param.setSourceSubsampling(step, step, 0, 0);
            BufferedImage source = reader.read(0, param);
            int height = Math.max(1, (int) ((long) h * width / w));
            BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = out.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(source, 0, 0, width, height, null);
            g.dispose();
            return jpeg(out);
        }
    }

    static void scaledCopy(File source, File target, int width) throws IOException {
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), scaled(source, width));
    }

    /** The JPEG with an EXIF APP1 segment (Make, Model, DateTime and, when given, GPS latitude/longitude) after SOI. */
    static byte[] withExif(byte[] jpeg, String make, String model, Date time, double[] latLng) {
        Ifd gps = new Ifd();
        if (latLng != null) {
            gps.add(0, 1, 4, new byte[]{2, 3, 0, 0});
            gps.add(1, 2, 2, ascii(latLng[0] >= 0 ? "N" : "S"));
            gps.add(2, 5, 3, degrees(Math.abs(latLng[0])));
            gps.add(3, 2, 2, ascii(latLng[1] >= 0 ? "E" : "W"));
            gps.add(4, 5, 3, degrees(Math.abs(latLng[1])));
        }
        Ifd ifd0 = new Ifd();
        ifd0.add(0x010F, 2, make.length() + 1, ascii(make));
        ifd0.add(0x0110, 2, model.length() + 1, ascii(model));
        ifd0.add(0x0132, 2, 20, ascii(new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").format(time)));
        if (latLng != null) {
            ifd0.add(0x8825, 4, 1, ByteBuffer.allocate(4).putInt(8 + ifd0.size() + 12).array());
        }
        ByteBuffer tiff = ByteBuffer.allocate(8 + ifd0.size() + gps.size());
        tiff.put("MM".getBytes(StandardCharsets.US_ASCII)).putShort((short) 42).putInt(8);
        ifd0.write(tiff, 8);
        if (latLng != null) {
            gps.write(tiff, tiff.position());
        }
        int length = 2 + 6 + tiff.capacity();
        ByteBuffer out = ByteBuffer.allocate(jpeg.length + 2 + length);
        out.put(jpeg, 0, 2).put((byte) 0xFF).put((byte) 0xE1).putShort((short) length)
                .put("Exif\0\0".getBytes(StandardCharsets.US_ASCII)).put(tiff.array()).put(jpeg, 2, jpeg.length - 2);
        return out.array();
    }

    private static byte[] ascii(String text) {
        return (text + "\0").getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] degrees(double value) {
        long seconds = Math.round(value * 3600 * 1000);
        return ByteBuffer.allocate(24).putInt((int) (seconds / 3600000)).putInt(1).putInt((int) (seconds / 60000 % 60)).putInt(1)
                .putInt((int) (seconds % 60000)).putInt(1000).array();
    }

    /** One TIFF image file directory: 12-byte entries, values longer than 4 bytes after it. */
    private static final class Ifd {
        private final List<int[]> entries = new ArrayList<>();
        private final List<byte[]> values = new ArrayList<>();

        void add(int tag, int type, int count, byte[] value) {
            entries.add(new int[]{tag, type, count});
            values.add(value);
        }

        int size() {
            int size = entries.isEmpty() ? 0 : 2 + 12 * entries.size() + 4;
            for (byte[] v : values) {
                size += v.length > 4 ? (v.length + 1) / 2 * 2 : 0;
            }
            return size;
        }

        /** Writes at the buffer's position, which is offset `at` of the TIFF data. */
        void write(ByteBuffer b, int at) {
            int data = at + 2 + 12 * entries.size() + 4;
            b.putShort((short) entries.size());
            for (int i = 0; i < entries.size(); i++) {
                byte[] v = values.get(i);
                b.putShort((short) entries.get(i)[0]).putShort((short) entries.get(i)[1]).putInt(entries.get(i)[2]);
                if (v.length > 4) {
                    b.putInt(data);
                    data += (v.length + 1) / 2 * 2;
                } else {
                    b.put(Arrays.copyOf(v, 4));
                }
            }
            b.putInt(0);
            for (byte[] v : values) {
                if (v.length > 4) {
                    b.put(Arrays.copyOf(v, (v.length + 1) / 2 * 2));
                }
            }
        }
    }
}
