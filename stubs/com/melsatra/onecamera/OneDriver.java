/*
 * Stand-in for the camera driver (the 360 camera and its native driver are not rebuilt here): it
 * plays a ONE X camera in-process. It keeps the camera's options, photography and timelapse
 * options, capture state and files, and answers each request with the response or notification
 * the SDK expects, made from that state. Pictures and videos are files in the folder named by the
 * system property vrcamera.insta.storage (uri = path below it), which the stand-in server serves
 * at vrcamera.insta.address. The preview stream is H.264 at the requested size with gyro and
 * exposure samples. Answers come on the main thread, stream data on the stream's own thread.
 */
package com.melsatra.onecamera;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.data.BleDevice;
import com.melsatra.onecamera.cameranotification.BTPeripheral;
import com.melsatra.onecamera.cameranotification.NotificatoinConnectedToPeripheral;
import com.melsatra.onecamera.cameranotification.NotificatoinDisconnectedPeripheral;
import com.melsatra.onecamera.cameranotification.NotificatoinDiscoverBTPeripheral;
import com.melsatra.onecamera.camerarequest.*;
import com.melsatra.onecamera.cameraresponse.*;
import com.melsatra.onestream.Gyro;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.LongFunction;

public class OneDriver {

    public static final int ERROR_UNSUPPORTED = -1;
    public static final int ERROR_NOT_FOUND = -2;
    public static final int ERROR_BUSY = -3;
    public static final int ERROR_NOT_CONNECTED = -4;
    public static final int ERROR_WRONG_PASSWORD = -5;

    /**
     * Receives what the camera sends: request responses and notifications (by type), capture
     * results, and the preview stream.
     */
    public interface Listener {
        void onNotify(int type, int errorCode, Object notifyObject);

        void onStillImage(TakePictureResponse response);

        void onRecordState(int state, VideoResult result);

        void onTimelapseState(int state, VideoResult result);

        void onVideo(byte[] accessUnit, long timestampNs);

        void onGyro(LinkedList<Gyro.OneGyroField> samples);

        void onExposure(long timestampNs, long exposureMs);
    }

    private static final int CAPTURE_IDLE = 0;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final File mStorage = new File(System.getProperty("vrcamera.insta.storage",
            new File(System.getProperty("java.io.tmpdir"), "insta-camera").getPath()));
    private final Options mOptions = new Options();
    private final HashMap<Integer, PhotoOptions> mPhotoOptions = new HashMap<>();
    private final HashMap<Integer, TimelapseOptionsInfo> mTimelapseOptions = new HashMap<>();
    private final BTPeripheral mNearbyRemote = new BTPeripheral();
    private volatile Listener mListener;
    private volatile boolean mConnected;
    private volatile long mLastHeartBeat;
    private long mNextRequestId = 1;

    private int mCaptureState = CAPTURE_IDLE;
    private long mCaptureStart;
    private String mLastPictureUri;
    private byte[] mCaptureExtra;
    private Runnable mIntervalShot;
    private volatile Thread mStreamThread;

    public OneDriver() {
        Map<String, Object> o = mOptions.getValues();
        String serial = "IXE" + String.format(Locale.US, "%07d", Math.abs(System.identityHashCode(this)) % 10000000);
        Object[] defaults = {"uuid", java.util.UUID.randomUUID().toString(), "serial_number", serial,
                "firmwarerevision", "v1.0.0", "wifi_ssid", "ONE X " + serial.substring(serial.length() - 6) + ".OSC",
                "wifi_password", "88888888", "wifi_mode", 0, "wifi_channel", 6, "wifi_channel_country", "US",
                "wifi_status", 1, "log_mode", 0, "authorization_id", "", "activate_time", 0L, "capture_time_limit", 0,
                "acc_range", 8, "gyro_range", 2000, "gyro_sample_rate", 500, "cpu_type", 0, "remaining_capture_time", 0,
                "gps_timeout", 0, "evo_status_mode", 0, "local_time", 0L, "time_zone_seconds_from_gmt", 0,
                "photo_sub_mode", 0, "video_sub_mode", 0, "pressoptions-shutdown_click", 0, "pressoptions-click", 0,
                "pressoptions-doubleclick", 0, "pressoptions-tripleclick", 0, "pressoptions-longpress", 0,
                "pressoptions-shutdown_short_press", 0, "bt_remote_version", "", "bt_remote_type", 0,
                "remaining_pictures", 0, "self_timer", 0, "media_offset", "2_1520_1520_1520_0_0_0_3040_3040_0",
                "media_offset_3d", "", "calibration_offset", "2_1520_1520_1520_0_0_0_3040_3040_0",
                "calibration_offset_3d", "", "origin_offset", "2_1520_1520_1520_0_0_0_3040_3040_0", "origin_offset_3d", "",
                "video_resolution-width", 3840, "video_resolution-height", 1920, "video_resolution-fps", 30,
                "video_bitrate", 60000000, "audio_bitrate", 128000, "audio_samplerate", 48000,
                "photo_size-width", 6080, "photo_size-height", 3040, "take_raw_picture", 0, "quality_setting", 0,
                "mute", false, "second_stream_res", 0, "sys_adoption", 0, "mctf_enable", 1,
                "camera_type", "Insta360 One2", "sport_mode_enable", 0, "media_time", 0, "lens_index", 0,
                "storage_state-card_state", 0, "battery_status-battery_level", 100,
                "battery_status-battery_scale", 100, "battery_status-power_type", 0};
        for (int i = 0; i < defaults.length; i += 2) {
            o.put((String) defaults[i], defaults[i + 1]);
        }
        mNearbyRemote.name = "Insta360 BT Remote";
        mNearbyRemote.mac = "0C:3E:54:00:00:01";
        mNearbyRemote.peripheral_type = 1;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    // ---- links

    public int openWifi(String ip, int port, String pwd, short heartBeatType, boolean down) {
        if (pwd != null && !pwd.equals(mOptions.getWifiInfo().getPwd())) {
            return ERROR_WRONG_PASSWORD;
        }
        mConnected = true;
        return 0;
    }

    public int closeWifi() {
        mConnected = false;
        stopStreaming();
        return 0;
    }

    public void sendWifiHearBeat() {
        mLastHeartBeat = System.currentTimeMillis();
    }

    public int openUsb(Context context) {
        mConnected = true;
        return 0;
    }

    public int closeUsb() {
        mConnected = false;
        stopStreaming();
        return 0;
    }

    /**
     * The local port the USB link forwards the camera's HTTP server to.
     */
    public int getUsbPort() {
        String address = System.getProperty("vrcamera.insta.address", "");
        return address.matches(".*:\\d+") ? Integer.parseInt(address.replaceAll(".*:", "")) : 80;
    }

    public String getCameraType() {
        return mOptions.getCameraType();
    }

    // The phone's own Bluetooth link, the link speed tests and the factory tests are not part of
    // this camera: it advertises nothing over Bluetooth and runs no tests.

    public List<BleDevice> scanBle(long timeMills, boolean repeat) {
        return new ArrayList<>();
    }

    public int stopScanBle() {
        return 0;
    }

    public int connectBle(BleDevice device, boolean isBond) {
        return ERROR_UNSUPPORTED;
    }

    public int disconnectBle(BleDevice device) {
        return 0;
    }

    public int wakeUpBle(int time, String type) {
        return ERROR_UNSUPPORTED;
    }

    public int stopWakeupBle() {
        return 0;
    }

    public int openIperf(int isServer) {
        return ERROR_UNSUPPORTED;
    }

    public int closeIperf() {
        return 0;
    }

    public int getIperfAverage() {
        return ERROR_UNSUPPORTED;
    }

    public int testSDCardSpeed(TestSDCardSpeed speedInfo) {
        return ERROR_UNSUPPORTED;
    }

    public int startColorTest() {
        return ERROR_UNSUPPORTED;
    }

    public int startContactTest() {
        return ERROR_UNSUPPORTED;
    }

    // ---- requests: each returns its request id; the response follows on the main thread

    /**
     * A camera that is not connected answers nothing.
     */
    private synchronized long respond(int type, LongFunction<Object> response) {
        long id = mNextRequestId++;
        if (mConnected) {
            mHandler.post(() -> {
                Object answer = response.apply(id);
                if (answer instanceof Failure) {
                    notify(type, ((Failure) answer).code, ((Failure) answer).response);
                } else {
                    notify(type, 0, answer);
                }
            });
        }
        return id;
    }

    /**
     * A response sent with a nonzero error code.
     */
    private static final class Failure {
        final int code;
        final Object response;

        Failure(int code, Object response) {
            this.code = code;
            this.response = response;
        }
    }

    private void notify(int type, int errorCode, Object notifyObject) {
        Listener listener = mListener;
        if (listener != null) {
            listener.onNotify(type, errorCode, notifyObject);
        }
    }

    public long getOptions(List<String> keys) {
        return respond(54, id -> {
            GetOptionsResp resp = new GetOptionsResp();
            resp.requestID = id;
            resp.result = new Options();
            refreshStorageState();
            for (String key : keys) {
                if (mOptions.getValues().containsKey(key)) {
                    resp.result.getValues().put(key, mOptions.getValues().get(key));
                }
            }
            return resp;
        });
    }

    public long setOptions(Options options) {
        return respond(53, id -> {
            mOptions.getValues().putAll(options.getValues());
            SetOptionsResp resp = new SetOptionsResp();
            resp.requestID = id;
            return resp;
        });
    }

    private PhotoOptions photoOptions(int funcMode) {
        return mPhotoOptions.computeIfAbsent(funcMode, mode -> {
            PhotoOptions p = new PhotoOptions();
            p.setStillExposureOption(0, 100, 1.0 / 60);
            p.setVideoExposureOption(0, 100, 1.0 / 60);
            for (String key : new String[]{"video_iso_top_limit", "white_balance", "sharpness", "contrast", "saturation",
                    "brightness", "hue", "flicker", "meter_mode", "aeb_capture_num", "photo_self_timer", "raw_capture_type",
                    "preview_sport_level", "record_duration", "channel", "exposure_bias"}) {
                p.getValues().put(key, 0);
            }
            p.setVideoISOTopLimit(3200);
            p.setAEBCaptureNum(3);
            p.setAEManualMeterWeight("");
            p.setLogModeEnable(false);
            p.setPreviewSportModeModeEnable(false);
            p.setPreviewMctfEnable(false);
            return p;
        });
    }

    /**
     * Answers every option of the mode: an exposure key stands for its program, ISO and shutter.
     */
    public long getPhotoOptions(int funcMode, List<String> keys) {
        return respond(56, id -> {
            GetPhotographyOptionsResp resp = new GetPhotographyOptionsResp();
            resp.requestID = id;
            resp.result = new PhotoOptions();
            resp.result.getValues().putAll(photoOptions(funcMode).getValues());
            return resp;
        });
    }

    public long setPhotoOptions(int funcMode, PhotoOptions photoOptions) {
        return respond(55, id -> {
            photoOptions(funcMode).getValues().putAll(photoOptions.getValues());
            SetPhotographyOptionsResp resp = new SetPhotographyOptionsResp();
            resp.requestID = id;
            return resp;
        });
    }

    private TimelapseOptionsInfo timelapseOptions(int mode) {
        return mTimelapseOptions.computeIfAbsent(mode, m -> {
            TimelapseOptionsInfo info = new TimelapseOptionsInfo();
            info.lapseTimeMs = 1000;
            return info;
        });
    }

    public long getTimelapseOptions(GetTimelapseOptions request) {
        return respond(61, id -> {
            GetTimelapseOptionsResp resp = new GetTimelapseOptionsResp();
            resp.requestID = id;
            TimelapseOptionsInfo info = timelapseOptions(request.mode);
            resp.timelapse_options = new TimelapseOptionsInfo();
            resp.timelapse_options.durationS = info.durationS;
            resp.timelapse_options.lapseTimeMs = info.lapseTimeMs;
            resp.timelapse_options.accelerateFequency = info.accelerateFequency;
            return resp;
        });
    }

    public long setTimelapseOptions(SetTimelapseOptions request) {
        return respond(62, id -> {
            TimelapseOptionsInfo info = timelapseOptions(request.mode);
            info.durationS = request.timelapse_options.durationS;
            info.lapseTimeMs = request.timelapse_options.lapseTimeMs;
            info.accelerateFequency = request.timelapse_options.accelerateFequency;
            SetTimelapseOptionsResp resp = new SetTimelapseOptionsResp();
            resp.requestID = id;
            return resp;
        });
    }

    public long getCaptureStatus() {
        return respond(72, id -> {
            GetCurrentCaptureStatusResp resp = new GetCurrentCaptureStatusResp();
            resp.requestID = id;
            resp.status = captureStatus(mCaptureState);
            return resp;
        });
    }

    /**
     * State 1 when the phone's id is the authorization id stored on the camera, else 0.
     */
    public long checkAuthorization(CheckAuthorization request) {
        return respond(78, id -> new CheckAuthorizationResp(id,
                request.uniqueId != null && request.uniqueId.equals(mOptions.getAuthorizationID()) ? 1 : 0));
    }

    /**
     * The camera lies still, so any positive sample count calibrates.
     */
    public long calibrateGyro(CalibrateGyro request) {
        return respond(65, id -> {
            CalibrateGyroResp resp = new CalibrateGyroResp();
            resp.requestID = id;
            return request.gyro_count > 0 ? resp : new Failure(ERROR_UNSUPPORTED, resp);
        });
    }

    public long eraseSdcard() {
        return respond(64, id -> {
            EraseSdcardResp resp = new EraseSdcardResp();
            resp.requestID = id;
            if (mCaptureState != CAPTURE_IDLE) {
                return new Failure(ERROR_BUSY, resp);
            }
            deleteTree(new File(mStorage, "DCIM"));
            deleteTree(new File(mStorage, ".extra"));
            mHandler.post(() -> notify(6, 0, null));
            return resp;
        });
    }

    // ---- files

    private File file(String uri) {
        return new File(mStorage, uri);
    }

    private File extraFile(String uri, int type) {
        return new File(mStorage, ".extra" + uri + "." + type);
    }

    private List<File> mediaFiles() {
        File[] files = new File(mStorage, "DCIM/Camera01").listFiles();
        List<File> list = files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
        Collections.sort(list);
        return list;
    }

    private String uriOf(File f) {
        return "/DCIM/Camera01/" + f.getName();
    }

    /**
     * media_type 1: pictures, 2: videos, else every file; from start, at most limit uris.
     */
    public long getFileList(GetFileList request) {
        return respond(59, id -> {
            GetFileListResp resp = new GetFileListResp();
            resp.requestID = id;
            resp.mUriList = new ArrayList<>();
            for (File f : mediaFiles()) {
                boolean picture = f.getName().endsWith(".jpg");
                if (request.media_type == 1 && !picture || request.media_type == 2 && picture) {
                    continue;
                }
                resp.mUriList.add(uriOf(f));
            }
            int from = Math.min(request.start, resp.mUriList.size());
            resp.mUriList = new ArrayList<>(resp.mUriList.subList(from, (int) Math.min(resp.mUriList.size(), (long) from + request.limit)));
            return resp;
        });
    }

    public long getFileInfoList() {
        return respond(76, id -> {
            GetFileInfoListResp resp = new GetFileInfoListResp();
            resp.requestID = id;
            resp.mFileInfoList = new ArrayList<>();
            for (File f : mediaFiles()) {
                FileInfo info = new FileInfo();
                info.uri = uriOf(f);
                info.file_size = f.length();
                resp.mFileInfoList.add(info);
            }
            return resp;
        });
    }

    public long deleteFiles(DeleteFiles request) {
        return respond(58, id -> {
            DeleteFilesResp resp = new DeleteFilesResp();
            resp.requestID = id;
            boolean allDeleted = true;
            for (String uri : request.mDeleteUris) {
                allDeleted &= file(uri).delete();
                for (int type = 1; type <= 7; type++) {
                    extraFile(uri, type).delete();
                }
            }
            return allDeleted ? resp : new Failure(ERROR_NOT_FOUND, resp);
        });
    }

    /**
     * Type 1 (extra metadata) and other stored extras come from what was set; a picture's
     * thumbnail (2, 5) is the picture itself. Gyro, exposure, timelapse and GPS data are not
     * recorded by this camera.
     */
    public long getFileExtra(GetFileExtra request) {
        return respond(57, id -> {
            GetFileExtraResp resp = new GetFileExtraResp();
            resp.requestID = id;
            File media = file(request.uri);
            File extra = extraFile(request.uri, request.extra_type);
            try {
                if (!media.exists()) {
                    return new Failure(ERROR_NOT_FOUND, resp);
                } else if (extra.exists()) {
                    resp.extraData = Files.readAllBytes(extra.toPath());
                } else if (request.extra_type == 1) {
                    resp.extraData = new byte[0];
                } else if ((request.extra_type == 2 || request.extra_type == 5) && media.getName().endsWith(".jpg")) {
                    resp.extraData = Files.readAllBytes(media.toPath());
                } else {
                    return new Failure(ERROR_UNSUPPORTED, resp);
                }
            } catch (IOException e) {
                return new Failure(ERROR_NOT_FOUND, resp);
            }
            return resp;
        });
    }

    public long setFileExtra(SetFileExtra request) {
        return respond(60, id -> {
            SetFileExtraResp resp = new SetFileExtraResp();
            resp.requestID = id;
            return file(request.uri).exists() && write(extraFile(request.uri, request.extra_type), request.data) != null
                    ? resp : new Failure(ERROR_NOT_FOUND, resp);
        });
    }

    // ---- Bluetooth remote of the camera

    public long scanBT(ScanBTPeripheral request) {
        return respond(73, id -> {
            NotificatoinDiscoverBTPeripheral found = new NotificatoinDiscoverBTPeripheral();
            found.peripherals = request.peripheral_type == mNearbyRemote.peripheral_type
                    ? new BTPeripheral[]{mNearbyRemote} : new BTPeripheral[0];
            mHandler.post(() -> notify(12, 0, found));
            return new Object();
        });
    }

    /**
     * Only the remote near the camera can be connected; for any other the camera stays silent.
     */
    public long connectBT(ConnectToBTPeripheral request) {
        return respond(74, id -> {
            if (request.peripheral != null && mNearbyRemote.mac.equals(request.peripheral.mac)) {
                mOptions.getValues().put("bt_remote_type", mNearbyRemote.peripheral_type);
                mOptions.getValues().put("bt_remote_version", "1.0.0");
                NotificatoinConnectedToPeripheral connected = new NotificatoinConnectedToPeripheral();
                connected.peripheral = mNearbyRemote;
                mHandler.post(() -> notify(13, 0, connected));
            }
            return new Object();
        });
    }

    public long disConnectBT(DisconnectBTPeripheral request) {
        return respond(75, id -> {
            if (mOptions.getRemoteType() != 0) {
                mOptions.getValues().put("bt_remote_type", 0);
                NotificatoinDisconnectedPeripheral disconnected = new NotificatoinDisconnectedPeripheral();
                disconnected.peripheral = mNearbyRemote;
                mHandler.post(() -> notify(14, 0, disconnected));
            }
            return new Object();
        });
    }

    // ---- capture

    private static CameraCaptureStatus captureStatus(int state) {
        CameraCaptureStatus status = new CameraCaptureStatus();
        status.state = state;
        return status;
    }

    /**
     * One picture, or one per exposure bias; the grey level follows the exposure bias.
     */
    public void takePicture(TakePicture request) {
        mHandler.post(() -> {
            TakePictureResponse resp = new TakePictureResponse();
            resp.image = new TakePictureResponse.Image();
            int[] biases = request.aeb_ev_bias == null ? new int[0] : request.aeb_ev_bias;
            resp.aeb_images = new TakePictureResponse.Image[biases.length];
            if (!mConnected || mCaptureState != CAPTURE_IDLE) {
                resp.error_code = mConnected ? ERROR_BUSY : ERROR_NOT_CONNECTED;
            } else {
                resp.image.uri = shoot(request.mode, biases.length == 0 ? photoOptions(request.mode).getExposureBias() : biases[0], request.extra_metadata);
                for (int i = 0; i < biases.length; i++) {
                    resp.aeb_images[i] = new TakePictureResponse.Image();
                    resp.aeb_images[i].uri = i == 0 ? resp.image.uri : shoot(request.mode, biases[i], request.extra_metadata);
                }
                resp.error_code = resp.image.uri == null ? ERROR_NOT_FOUND : 0;
            }
            Listener listener = mListener;
            if (listener != null) {
                listener.onStillImage(resp);
            }
            notify(77, 0, captureStatus(mCaptureState));
        });
    }

    private String shoot(int funcMode, int evBias, byte[] extra) {
        int level = (int) Math.max(0, Math.min(255, Math.round(128 * Math.pow(2, evBias / 3.0))));
        File f = newMediaFile("IMG", ".jpg");
        if (write(f, StandInMedia.jpeg(mOptions.getPhotoWidth(), mOptions.getPhotoHeight(), level)) == null) {
            return null;
        }
        mLastPictureUri = uriOf(f);
        if (extra != null) {
            write(extraFile(mLastPictureUri, 1), extra);
        }
        return mLastPictureUri;
    }

    private File newMediaFile(String prefix, String suffix) {
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(System.currentTimeMillis()));
        int seq = mediaFiles().size() + 1;
        File f;
        do {
            f = new File(mStorage, "DCIM/Camera01/" + prefix + "_" + time + "_00_" + String.format(Locale.US, "%03d", seq++) + suffix);
        } while (f.exists());
        return f;
    }

    private static File write(File f, byte[] data) {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
            return f;
        } catch (IOException e) {
            return null;
        }
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        f.delete();
    }

    private void refreshStorageState() {
        mStorage.mkdirs();
        mOptions.getValues().put("storage_state-free_space", mStorage.getUsableSpace());
        mOptions.getValues().put("storage_state-total_space", mStorage.getTotalSpace());
        // a picture takes 5 bits for each 8x8 block
        long pictureSize = (long) mOptions.getPhotoWidth() * mOptions.getPhotoHeight() * 5 / 512;
        mOptions.getValues().put("remaining_pictures", (int) Math.min(Integer.MAX_VALUE, mStorage.getUsableSpace() / Math.max(1, pictureSize)));
    }

    // Capture states as the camera reports them: 1 record, 2 timelapse, 3 interval shooting,
    // 7 bullet time, 9 HDR record, 11 static timelapse, 12 interval record.

    public void startRecord(boolean withStorage, boolean withoutStorage, StartCaptureWithoutStorage param) {
        startCapture(1, null);
    }

    public void stopRecord(byte[] extra) {
        stopCapture(1, extra);
    }

    public int startHdrCapture() {
        startCapture(9, null);
        return 0;
    }

    public int stopHdrCapture(byte[] extra) {
        stopCapture(9, extra);
        return 0;
    }

    public void startBulletTime() {
        startCapture(7, null);
    }

    public void stopBulletTime(byte[] extra) {
        stopCapture(7, extra);
    }

    private static final int[] TIMELAPSE_STATES = {0, 2, 3, 11, 12};

    public void startTimelapse(StartTimelapse request) {
        startCapture(TIMELAPSE_STATES[request.mode], request.extraData);
    }

    public void stopTimelapse(StopTimelapse request) {
        stopCapture(TIMELAPSE_STATES[request.mode], request.extraData);
    }

    private static boolean isTimelapse(int state) {
        return state == 2 || state == 3 || state == 11 || state == 12;
    }

    private int timelapseMode(int state) {
        for (int mode = 1; mode < TIMELAPSE_STATES.length; mode++) {
            if (TIMELAPSE_STATES[mode] == state) {
                return mode;
            }
        }
        return 1;
    }

    private void startCapture(int state, byte[] extra) {
        mHandler.post(() -> {
            if (!mConnected || mCaptureState != CAPTURE_IDLE) {
                VideoResult refused = videoResult(mConnected ? ERROR_BUSY : ERROR_NOT_CONNECTED, null, 0);
                captureResult(state, 1, refused);
                return;
            }
            mCaptureState = state;
            mCaptureStart = System.currentTimeMillis();
            mCaptureExtra = extra;
            mLastPictureUri = null;
            captureResult(state, 0, videoResult(0, null, 0));
            CameraCaptureStatus status = captureStatus(state);
            int lapseMs = timelapseOptions(timelapseMode(state)).lapseTimeMs;
            // for interval shooting the camera tells the interval (s) instead of the elapsed time
            status.capture_time = state == 3 ? lapseMs / 1000 : 0;
            notify(77, 0, status);
            if (state == 3) {
                mIntervalShot = new Runnable() {
                    @Override
                    public void run() {
                        shoot(2, photoOptions(2).getExposureBias(), mCaptureExtra);
                        mHandler.postDelayed(this, Math.max(1, lapseMs));
                    }
                };
                mHandler.post(mIntervalShot);
            }
        });
    }

    private void stopCapture(int state, byte[] extra) {
        mHandler.post(() -> {
            if (mCaptureState != state) {
                return;
            }
            mHandler.removeCallbacks(mIntervalShot);
            long elapsed = System.currentTimeMillis() - mCaptureStart;
            String uri;
            if (state == 3) {
                uri = mLastPictureUri;
            } else {
                int width = mOptions.getVideoWidth();
                int height = mOptions.getVideoHeight();
                long frames = isTimelapse(state) ? elapsed / Math.max(1, timelapseOptions(timelapseMode(state)).lapseTimeMs)
                        : elapsed * mOptions.getVideoFPS() / 1000;
                File f = newMediaFile("VID", ".h264");
                f.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(f)) {
                    out.write(StandInMedia.h264Csd(width, height));
                    byte[] idr = StandInMedia.h264Idr(width, height, 0);
                    for (long i = 0; i < Math.max(1, frames); i++) {
                        out.write(idr);
                    }
                } catch (IOException e) {
                    f = null;
                }
                uri = f == null ? null : uriOf(f);
            }
            byte[] metadata = extra != null ? extra : mCaptureExtra;
            if (uri != null && metadata != null) {
                write(extraFile(uri, 1), metadata);
            }
            mCaptureState = CAPTURE_IDLE;
            captureResult(state, 1, videoResult(uri == null ? ERROR_NOT_FOUND : 0, uri, elapsed));
            notify(77, 0, captureStatus(CAPTURE_IDLE));
        });
    }

    private VideoResult videoResult(int errorCode, String uri, long totalTime) {
        VideoResult result = new VideoResult();
        result.error_code = errorCode;
        result.video = new VideoResult.Video();
        result.video.uri = uri;
        result.video.file_size = uri == null ? 0 : file(uri).length();
        result.video.total_time = totalTime;
        return result;
    }

    private void captureResult(int state, int resultState, VideoResult result) {
        Listener listener = mListener;
        if (listener != null) {
            if (isTimelapse(state)) {
                listener.onTimelapseState(resultState, result);
            } else {
                listener.onRecordState(resultState, result);
            }
        }
    }

    // ---- preview stream

    /**
     * Streams the first video at its size and frame rate, each access unit with SPS, PPS and an
     * IDR slice, followed by the gyro samples of that frame time and the frame's exposure time.
     */
    public long startStreaming(StartStreamingParam param) {
        stopStreaming();
        long id = respond(50, requestId -> new Object());
        if (!mConnected) {
            return id;
        }
        VideoParam video = param.firstVideoParam;
        int fps = Math.max(1, video.fps);
        long exposureMs = Math.round(1000 * photoOptions(1).getVideoExposureOptionShutter());
        Thread thread = new Thread(() -> {
            byte[] csd = StandInMedia.h264Csd(video.width, video.height);
            byte[][] idr = {StandInMedia.h264Idr(video.width, video.height, 0), StandInMedia.h264Idr(video.width, video.height, 1)};
            long start = System.nanoTime();
            int gyroPerFrame = Math.max(1, mOptions.getGyroSampleRate() / fps);
            for (long frame = 0; mStreamThread == Thread.currentThread(); frame++) {
                long timestampNs = start + frame * 1000000000L / fps;
                byte[] accessUnit = Arrays.copyOf(csd, csd.length + idr[0].length);
                System.arraycopy(idr[(int) (frame % 2)], 0, accessUnit, csd.length, idr[0].length);
                Listener listener = mListener;
                if (listener != null) {
                    listener.onVideo(accessUnit, timestampNs);
                    if (video.enableGyro) {
                        LinkedList<Gyro.OneGyroField> samples = new LinkedList<>();
                        for (int i = 0; i < gyroPerFrame; i++) {
                            Gyro.OneGyroField sample = new Gyro.OneGyroField();
                            sample.timestampNs = timestampNs + i * 1000000000L / fps / gyroPerFrame;
                            sample.az = 1;
                            samples.add(sample);
                        }
                        listener.onGyro(samples);
                    }
                    listener.onExposure(timestampNs, exposureMs);
                }
                try {
                    Thread.sleep(Math.max(1, (timestampNs + 1000000000L / fps - System.nanoTime()) / 1000000));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "InstaPreviewStream");
        mStreamThread = thread;
        thread.start();
        return id;
    }

    public long stopStreaming() {
        Thread thread = mStreamThread;
        mStreamThread = null;
        if (thread == null) {
            return 0;
        }
        thread.interrupt();
        respond(51, id -> new Object());
        return 0;
    }
}
