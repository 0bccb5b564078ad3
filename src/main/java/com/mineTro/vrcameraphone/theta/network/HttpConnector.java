package com.mineTro.vrcameraphone.theta.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;

import com.mineTro.vrcameraphone.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Client of a 360 camera's HTTP API (Open Spherical Camera API, level 2), as the THETA and the
 * ONE X serve it on their Wi-Fi access point. Every call blocks: run it off the main thread.
 *
 * Requests: POST /osc/commands/execute with {"name", "parameters"} for camera.getOptions
 * (remainingPictures), camera.setOptions (hdr "hdr"/"off", gpsInfo), camera.takePicture,
 * camera.listFiles (fileType "image", startPosition, entryCount, maxThumbSize null; entries carry
 * name, fileUrl, size, dateTimeZone), camera.delete (fileUrls) and camera.getLivePreview (answered
 * with a multipart MJPEG stream); POST /osc/commands/status with {"id"} while a command is
 * "inProgress"; GET fileUrl for a file and GET fileUrl?type=thumb for its thumbnail. A failed
 * command answers {"state": "error", "error": {"code", "message"}}.
 */
public class HttpConnector {
    public enum ShootResult {
        SUCCESS, FAIL_CAMERA_DISCONNECTED, FAIL_STORE_FULL, FAIL_DEVICE_BUSY
    }

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final int LIST_PAGE = 100;
    private static final long STATUS_INTERVAL_MS = 500;

    private final String baseUrl;
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();

    /** @param ip the camera's address, host or host:port */
    public HttpConnector(String ip) {
        baseUrl = "http://" + ip;
    }

    /** Stores the phone's position in the camera, which writes it into the pictures it takes. */
    public void setGPS(Location location) {
        if (location == null) {
            return;
        }
        try {
            String error = errorOf(execute("camera.setOptions",
                    new JSONObject().put("options", new JSONObject().put("gpsInfo", gpsInfo(location)))));
            if (error != null) {
                Log.e("setGPS: %s", error);
            }
        } catch (IOException | JSONException e) {
            Log.e(e, "setGPS");
        }
    }

    /**
     * Takes a picture and waits until the camera has stored it. The listener hears of the new
     * file and completion, or of the error; the result tells why a picture was not taken.
     */
    public ShootResult takePicture(boolean hdr, Location location, HttpEventListener listener) {
        try {
            JSONObject options = execute("camera.getOptions",
                    new JSONObject().put("optionNames", new JSONArray().put("remainingPictures")));
            JSONObject results = options.optJSONObject("results");
            if (results != null && results.getJSONObject("options").optInt("remainingPictures", 1) <= 0) {
                listener.onError("storage full");
                return ShootResult.FAIL_STORE_FULL;
            }
            JSONObject shootOptions = new JSONObject().put("hdr", hdr ? "hdr" : "off");
            if (location != null) {
                shootOptions.put("gpsInfo", gpsInfo(location));
            }
            String error = errorOf(execute("camera.setOptions", new JSONObject().put("options", shootOptions)));
            JSONObject command = null;
            if (error == null) {
                command = execute("camera.takePicture", new JSONObject());
                while ("inProgress".equals(command.optString("state"))) {
                    listener.onCheckStatus(false);
                    Thread.sleep(STATUS_INTERVAL_MS);
                    command = call(request("/osc/commands/status", new JSONObject().put("id", command.getString("id"))));
                }
                error = errorOf(command);
            }
            if (error != null) {
                listener.onError(error);
                return ShootResult.FAIL_DEVICE_BUSY;
            }
            listener.onCheckStatus(true);
            listener.onObjectChanged(command.getJSONObject("results").getString("fileUrl"));
            listener.onCompleted();
            return ShootResult.SUCCESS;
        } catch (IOException | JSONException | InterruptedException e) {
            listener.onError(e.toString());
            return ShootResult.FAIL_CAMERA_DISCONNECTED;
        }
    }

    /** Starts the live preview: the stream of JPEG frames that MJpegInputStream reads. */
    public InputStream getLivePreview() throws IOException, JSONException {
        Response response = client.newBuilder().readTimeout(0, TimeUnit.SECONDS).build()
                .newCall(command("camera.getLivePreview", new JSONObject())).execute();
        if (!response.isSuccessful()) {
            String body = response.body().string();
            response.close();
            throw new IOException("live preview refused: " + response.code() + " " + body);
        }
        return response.body().byteStream();
    }

    /** The camera's pictures, newest first. */
    public ArrayList<ImageInfo> getList() throws IOException, JSONException {
        ArrayList<ImageInfo> list = new ArrayList<>();
        int total;
        do {
            JSONObject answer = execute("camera.listFiles", new JSONObject().put("fileType", "image")
                    .put("startPosition", list.size()).put("entryCount", LIST_PAGE).put("maxThumbSize", JSONObject.NULL));
            String error = errorOf(answer);
            if (error != null) {
                throw new IOException(error);
            }
            JSONObject results = answer.getJSONObject("results");
            JSONArray entries = results.getJSONArray("entries");
            total = results.getInt("totalEntries");
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                ImageInfo info = new ImageInfo();
                info.fileId = entry.getString("fileUrl");
                info.fileName = entry.getString("name");
                info.fileSize = entry.optLong("size");
                info.captureDate = entry.optString("dateTimeZone", null);
                String extension = info.fileName.substring(info.fileName.lastIndexOf('.') + 1).toLowerCase(Locale.US);
                info.fileFormat = extension.equals("jpg") || extension.equals("jpeg") ? ImageInfo.FILE_FORMAT_CODE_EXIF_JPEG : extension;
                list.add(info);
            }
            if (entries.length() == 0) {
                break;
            }
        } while (list.size() < total);
        return list;
    }

    public Bitmap getThumb(String fileId) throws IOException {
        try (Response response = get(fileId + "?type=thumb")) {
            return BitmapFactory.decodeStream(response.body().byteStream());
        }
    }

    /** Downloads a camera file into dir/name and returns that file. */
    public File getImageForInsta(String fileId, String dir, String name) throws IOException {
        File file = new File(dir, name);
        try (Response response = get(fileId); InputStream in = response.body().byteStream();
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            file.delete();
            throw e;
        }
        return file;
    }

    public void deleteFile(String fileId, HttpEventListener listener) {
        try {
            String error = errorOf(execute("camera.delete",
                    new JSONObject().put("fileUrls", new JSONArray().put(fileId))));
            if (error == null) {
                listener.onCompleted();
            } else {
                listener.onError(error);
            }
        } catch (IOException | JSONException e) {
            listener.onError(e.toString());
        }
    }

    private Response get(String url) throws IOException {
        Response response = client.newCall(new Request.Builder().url(url).build()).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException(url + ": HTTP " + response.code());
        }
        return response;
    }

    private Request command(String name, JSONObject parameters) throws JSONException {
        return request("/osc/commands/execute", new JSONObject().put("name", name).put("parameters", parameters));
    }

    private Request request(String path, JSONObject body) {
        return new Request.Builder().url(baseUrl + path).post(RequestBody.create(JSON, body.toString())).build();
    }

    private JSONObject execute(String name, JSONObject parameters) throws IOException, JSONException {
        return call(command(name, parameters));
    }

    private JSONObject call(Request request) throws IOException, JSONException {
        try (Response response = client.newCall(request).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    /** "code: message" of a failed command, null for one that succeeded or is running. */
    private static String errorOf(JSONObject answer) {
        if (!"error".equals(answer.optString("state"))) {
            return null;
        }
        JSONObject error = answer.optJSONObject("error");
        return error == null ? "error" : error.optString("code") + ": " + error.optString("message");
    }

    private static JSONObject gpsInfo(Location location) throws JSONException {
        return new JSONObject().put("lat", location.getLatitude()).put("lng", location.getLongitude())
                .put("_altitude", location.getAltitude()).put("_datum", "WGS84")
                .put("_dateTimeZone", new SimpleDateFormat("yyyy:MM:dd HH:mm:ssXXX", Locale.US).format(new Date(location.getTime())));
    }
}
