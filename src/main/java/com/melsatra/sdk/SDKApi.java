/*
 * Public entry point for an app, reached through a singleton. Camera calls go through
 * CameraManager to the primary active camera: open a connection, start the preview, then
 * initPlayer, whose loading-finished callback attaches the player view's pipeline to that camera.
 * The listener setters skip a missing camera, while the preview, player, address and
 * interval-shooting calls use it directly, so a camera has to be open first. resolvePathList
 * groups local photo files into works. generate builds seamless or merged results on a background
 * thread, and the export methods build parameter objects and queue tasks with ExportManager.
 */
package com.melsatra.sdk;

import android.content.Context;
import android.os.Environment;

import com.melsatra.arvbmg.hdr.Hdr;
import com.melsatra.arvbmg.hdr.HdrResult;
import com.melsatra.camera.options.CameraStreamResolution;
import com.melsatra.graphicpath.render.engine.Transform;
import com.melsatra.graphicpath.render.source.ImageAsset;
import com.melsatra.onecamera.render.RenderMode;
import com.melsatra.sdk.asset.AssetConstants;
import com.melsatra.sdk.asset.AssetUtils;
import com.melsatra.sdk.camera.BaseCamera;
import com.melsatra.sdk.camera.BaseCameraController;
import com.melsatra.sdk.camera.CameraManager;
import com.melsatra.sdk.camera.setting.TimelapseParams;
import com.melsatra.sdk.capture.model.config.NanoSSupportConfig;
import com.melsatra.sdk.capture.model.config.OneXSupportConfig;
import com.melsatra.sdk.export.ExportManager;
import com.melsatra.sdk.export.IExportImageParams;
import com.melsatra.sdk.export.IExportListener;
import com.melsatra.sdk.export.IExportVideoParams;
import com.melsatra.sdk.export.SimpleExportImageParams;
import com.melsatra.sdk.export.SimpleExportVideoParams;
import com.melsatra.sdk.export.task.toimage.ImageToImageTask;
import com.melsatra.sdk.export.task.tovideo.VideoToVideoTask;
import com.melsatra.sdk.log.Logger;
import com.melsatra.sdk.model.IWork;
import com.melsatra.sdk.model.work.LocalWork;
import com.melsatra.sdk.model.work.PairWork;
import com.melsatra.sdk.temp.SeamlessWorker;
import com.melsatra.sdk.ui.player.capture.CapturePlayerView;
import com.melsatra.sdk.ui.player.capture.ICaptureParams;
import com.melsatra.sdk.ui.player.capture.IPlayCaptureParams;
import com.melsatra.sdk.ui.player.capture.SimpleCaptureParams;
import com.melsatra.sdk.ui.player.capture.SimplePlayCaptureParams;
import com.melsatra.sdk.ui.player.image.SimpleImageParams;
import com.melsatra.sdk.ui.player.listener.IBasePlayerViewListener;
import com.melsatra.sdk.ui.player.params.ViewMode;
import com.melsatra.sdk.ui.player.video.SimpleVideoParams;
import com.melsatra.sdk.util.ApplicationContextUtils;
import com.melsatra.sdk.util.EventIdUtils;
import com.melsatra.sdk.util.FileUtils;
import com.melsatra.sdk.util.FovDistanceUtils;
import com.melsatra.sdk.util.FrameworksAppConstants;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * SDK对外接口，对App开放可用函数
 */
public class SDKApi {

    private static SDKApi sInstance;

    private static Logger sLogger = Logger.getLogger(SDKApi.class);

    /**
     * Created on the first call. Every later call returns that same instance.
     */
    public static SDKApi getInstance() {
        if (sInstance == null) {
            sInstance = new SDKApi();
        }
        return sInstance;
    }

    public void setApplicationContext(Context applicationContext) {
        ApplicationContextUtils.setApplicationContext(applicationContext);
    }

    // 设置缓存根目录
    public void setCacheFolder(String cacheFolder) {
        // Writes a process-wide static field, so every later reader of DIR_MAIN sees the new
        // folder, not only this instance.
        FrameworksAppConstants.Constants.DIR_MAIN = cacheFolder;
    }

    public IWork getWorkByUrl(String[] urls) {
        LocalWork localWork = new LocalWork(urls);
        return new PairWork(localWork, null);
    }

    /////////////////////////////// Manager

    public void openCamera(ConnectBy connectBy) {
        // AP maps to the WIFI connect type. Switching on a null enum throws NullPointerException,
        // and closeCamera behaves the same way.
        switch (connectBy) {
            case USB:
                CameraManager.getInstance().tryOpenCamera(BaseCamera.ConnectType.USB);
                break;
            case AP:
                CameraManager.getInstance().tryOpenCamera(BaseCamera.ConnectType.WIFI);
                break;
        }
    }

    public void closeCamera(ConnectBy connectBy) {
        switch (connectBy) {
            case USB:
                CameraManager.getInstance().destroyCamera(BaseCamera.ConnectType.USB);
                break;
            case AP:
                CameraManager.getInstance().destroyCamera(BaseCamera.ConnectType.WIFI);
                break;
        }
    }

    public void startPreviewStream() {
        // The camera type string chooses the main stream resolution. That type gets the 1088P
        // constant, and every other type gets the 1520x760 constant. The secondary stream,
        // direct-decoding render mode and the camera's media offset are the same for all types.
        boolean oneExpand = CameraManager.getInstance().getPrimaryActiveCamera().getCameraType().equals("Insta360 One2");
        CameraManager.getInstance()
                .getPrimaryActiveCamera()
                .openPreviewStream(oneExpand ? CameraStreamResolution.CAMERA_STREAM_1088P : CameraStreamResolution.CAMERA_STREAM_1520_760_30P,
                        CameraStreamResolution.CAMERA_STREAM_240P,
                        0,
                        RenderMode.directDecoding(),
                        false,
                        0,
                        false,
                        CameraManager.getInstance().getPrimaryActiveCamera().getMediaOffset());
    }

    public void closePreviewStream() {
        CameraManager.getInstance()
                .getPrimaryActiveCamera()
                .closePreviewStream();
    }

    public void initPlayer(CapturePlayerView playerView) {
        // The camera is captured now, so the callback attaches the pipeline to this camera even if
        // the primary camera changes before loading ends. Frames reach the view only after
        // onLoadingFinish, and failures are ignored.
        BaseCamera baseCamera = CameraManager.getInstance().getPrimaryActiveCamera();
        playerView.setBasePlayerViewListener(new IBasePlayerViewListener() {

            @Override
            public void onLoadingFinish() {
                baseCamera.setPipeline(playerView.getPipeline());
            }

            @Override
            public void onFail(int errorCode, String errorMsg, String stackTrace) {
            }

        });
        playerView.setParams(getCaptureParams(baseCamera), getPlayCaptureParams());
    }

    private ICaptureParams getCaptureParams(BaseCamera baseCamera) {
        SimpleCaptureParams params = new SimpleCaptureParams();
        // Dual stream is set only when the camera runs at 2880P. The preview opened by
        // startPreviewStream never uses that value, so a camera must already be in that mode for
        // dual to be true.
        boolean dualStream = baseCamera.getCameraStreamResolution() == CameraStreamResolution.CAMERA_STREAM_2880P;
        params.setOffsetForPlay(baseCamera.getMediaOffset());
        params.setDualStream(dualStream);
        // The One2 type (as startPreviewStream tells it) takes its own crop window and camera name.
        params.setAssetInfo(("Insta360 One2".equals(baseCamera.getCameraType()) ? new OneXSupportConfig()
                : new NanoSSupportConfig()).getConvertAssetInfo(baseCamera.getMediaOffset()));
        int[] ratio = new int[2];
        ratio[0] = -1;
        ratio[1] = -1;
        params.setScreenRatio(ratio);
        // The view mode is fixed and does not depend on the camera, so every player set up here
        // shows the same layout.
        params.setViewMode(new ViewMode(ViewMode.Type.RAJAWALI,
                "5.7K_VIDEO_9X16",
                9,
                16,
                37.6f,
                121f,
                47.0f,
                790f,
                790f,
                790f,
                0));
        return params;
    }

    private IPlayCaptureParams getPlayCaptureParams() {
        SimplePlayCaptureParams params = new SimplePlayCaptureParams();
        // 1 is the same render model type that exportImage and exportVideo use for the
        // non-panorama mode.
        params.setRenderModelType(1);
        return params;
    }

    // 相机预览状态变化
    public void setPreviewStatusChangedListener(BaseCameraController.IPreviewStatusChangedListener listener) {
        BaseCamera baseCamera = CameraManager.getInstance().getPrimaryActiveCamera();
        if (baseCamera != null) {
            baseCamera.setPreviewStatusChangedListener(listener);
        }
    }

    // 设置录像状态监听器
    public void setCaptureStatusChangedListener(BaseCameraController.ICaptureStatusChangedListener listener) {
        BaseCamera baseCamera = CameraManager.getInstance().getPrimaryActiveCamera();
        if (baseCamera != null) {
            baseCamera.setCaptureStatusChangedListener(listener);
        }
    }

    // 获取相机服务器地址
    public String getCameraHttpPrefix() {
        BaseCamera baseCamera = CameraManager.getInstance().getPrimaryActiveCamera();
        return baseCamera.getCameraHost()
                + baseCamera.getPort();
    }

    // 设置定时拍照参数
    public void setTimeLapseParams(int intervalsMs) {
        // intervalsMs is the only input. The other TimelapseParams arguments and the selector 2
        // are fixed here.
        TimelapseParams params = new TimelapseParams(Integer.MAX_VALUE, intervalsMs, 0);
        CameraManager.getInstance().getPrimaryActiveCamera().setTimelapseParams(2, params);
    }

    // 是否正在定时拍照
    public boolean isTimeLapsing() {
        return CameraManager.getInstance().getPrimaryActiveCamera().isIntervalShooting();
    }

    // 开始定时拍照
    public void startTimeLapse() {
        byte[] bytes = new byte[0];
        CameraManager.getInstance().getPrimaryActiveCamera().startIntervalShooting(bytes);
    }

    // 结束定时拍照
    public void stopTimeLapse() {
        CameraManager.getInstance().getPrimaryActiveCamera().stopIntervalShooting();
    }


    /////////////////////////////// Editor


    /**
     * 解析本地文件路径成可供拼接的Work列表
     * key为原始文件路径
     * value为可供拼接的work,如果该文件不能作为work进行拼接则为null
     */
    public LinkedHashMap<String, IWork> resolvePathList(List<String> paths) {
        // Every input path is seeded with null first, so the map keeps input order and keeps null
        // for files that are skipped or that lose a key clash below. A duplicated path keeps its
        // first position.
        LinkedHashMap<String, IWork> ret = new LinkedHashMap<>();
        for (String v : paths) {
            ret.put(v, null);
        }
        HashMap<String, List<String>> pairMap = new HashMap<>();
        HashMap<String, String> singleFileMap = new HashMap<>();
        for (String v : paths) {
            // The suffix test is case-insensitive and has no dot, so both "A.JPG" and a name
            // ending in "xjpg" pass.
            if (v.toLowerCase().endsWith("insp") || v.toLowerCase().endsWith("jpg")) {
                ImageAsset imageAsset = new ImageAsset(v);
                imageAsset.parse(1);
                sLogger.d("parse complete");
                // Files with the same group identity share one key. HDR files collect in a list
                // per key. For other files, a later file with the same key replaces the earlier
                // one, which keeps its null. For example, if a.jpg and b.jpg share a key, only
                // b.jpg gets a work.
                String key = AssetUtils.getFileGroupIdentify(imageAsset);
                if (AssetConstants.SubMediaType.PHOTO_HDR.getValue() == AssetUtils.getSubMediaType(imageAsset)) {
                    // Get-or-create: a new list is put back under the key, so later brackets of
                    // the same group append to it.
                    List<String> value = pairMap.get(key);
                    if (value == null) {
                        value = new ArrayList<>();
                    }
                    value.add(v);
                    pairMap.put(key, value);
                } else {
                    singleFileMap.put(key, v);
                }
            }
        }
        for (List<String> value : pairMap.values()) {
            IWork work = null;
            // A group of exactly three HDR brackets becomes one three-url work shared by all three
            // paths. For any other count, each path maps to a single-file work of its own.
            if (value.size() == 3) {
                String[] urls = new String[3];
                for (int i = 0; i < 3; i++) {
                    urls[i] = value.get(i);
                }
                work = new PairWork(new LocalWork(urls), null);
            } else {
                for (int i = 0; i < value.size(); i++) {
                    ret.put(value.get(i), new PairWork(new LocalWork(new String[]{value.get(i)}), null));
                }
                continue;
            }
            for (int i = 0; i < value.size(); i++) {
                ret.put(value.get(i), work);
            }
        }
        // Each remaining single file gets its own one-url work. HashMap iteration order has no
        // effect here, because ret already fixed the key order.
        Iterator<Map.Entry<String, String>> it = singleFileMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            String path = entry.getValue();
            IWork work = new PairWork(new LocalWork(new String[]{path}), null);
            ret.put(path, work);
        }
        return ret;
    }

    /**
     * 生成全景成果文件
     *
     * @param work           当前素材
     * @param hdrType        HDR渲染方式
     * @param applySeamless  是否应用平滑算法
     * @param resultFilePath 生成文件路径
     * @param iGenerateResult 结果回调
     */
    public void generate(IWork work, HDRType hdrType, boolean applySeamless, String resultFilePath, IGenerateResult iGenerateResult) {
        // All work runs on a new thread, so IGenerateResult callbacks arrive there and not on the
        // caller's thread. The lock on SDKApi.class runs one generation at a time, because each
        // one deletes and rebuilds the same seamless folder, which also wipes any earlier hdr.jpg
        // in it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (SDKApi.class) {
                File seamlessDir = new File(Environment.getExternalStorageDirectory() + FrameworksAppConstants.Constants.DIR_MAIN_CACHE + "seamless");
                FileUtils.fullDelete(seamlessDir);
                seamlessDir.mkdirs();
                // Without seamless blending the copy keeps the original paths. With it, each entry
                // is redirected to the same file name inside the seamless folder, for example
                // /x/a.insp becomes <seamlessDir>/a.insp, and the blended files are written there.
                String[] seamlessUrls = Arrays.copyOf(work.getUrls(), work.getUrls().length);
                if (applySeamless) {
                    for (int i = 0; i < seamlessUrls.length; i++) {
                        String inPath = seamlessUrls[i];
                        File in = new File(inPath);
                        File out = new File(seamlessDir, in.getName());
                        seamlessUrls[i] = out.getAbsolutePath();
                    }
                    // Any nonzero result fails the whole call with -21900 before any HDR step. On
                    // success only the first blended path is stored on the work.
                    int ret = getSeamlessFile(work.getUrls(), seamlessUrls, work.getWidth(), work.getHeight(), work.getOffset());
                    if (ret != 0) {
                        iGenerateResult.onFail(-21900);
                        return;
                    } else {
                        work.setSeamlessUrl(seamlessUrls[0]);
                    }
                }

                // NONE copies only the first path, blended or original, to resultFilePath and
                // reports success with a null HdrResult.
                if (hdrType == HDRType.NONE) {
                    try {
                        FileUtils.copy(new File(seamlessUrls[0]), new File(resultFilePath), true);
                        iGenerateResult.onSuccess(null);
                    } catch (IOException e) {
                        e.printStackTrace();
                        iGenerateResult.onFail(-21901);
                    }
                } else if (hdrType == HDRType.HDR) {
                    String hdrFilePath = new File(seamlessDir, "hdr.jpg").getAbsolutePath();

                    // Needs at least three urls, because paths 0 to 2 are read. Fewer urls throw
                    // on the worker thread and no callback fires. The result is written inside the
                    // cache directory first and then renamed (or copied) to resultFilePath.
                    int ret = getHDRFile(seamlessUrls, hdrFilePath, work, applySeamless);
                    if (ret < 0) {
                        iGenerateResult.onFail(-21901);
                        return;
                    } else {
                        File tmp = new File(hdrFilePath);
                        // A rename is tried first, and a copy is the fallback if it fails. The
                        // work's HDR url is set to the final path only after the file is in place.
                        if (!tmp.renameTo(new File(resultFilePath))) {
                            try {
                                FileUtils.copy(tmp, new File(resultFilePath), true);
                            } catch (IOException e) {
                                e.printStackTrace();
                                iGenerateResult.onFail(-21901);
                                return;
                            }
                        }
                        work.setHDRUrl(resultFilePath);
                        iGenerateResult.onSuccess(null);
                    }
                } else {
                    // HDR_RGB returns the merge result through the callback and writes nothing to
                    // resultFilePath. It also reads the first three paths.
                    HdrResult hdrResult = getRGBHdr(seamlessUrls);
                    iGenerateResult.onSuccess(hdrResult);
                }
                }
            }
        }).start();
    }

    /**
     * The first file goes through blendImage and the rest through blendImageWithNotSetImage. The
     * loop stops at the first negative value. The value returned is the last one computed, so it
     * is 0 for an empty list, and a positive value does not stop the loop, although generate
     * treats any nonzero value as failure. release runs after the loop in every non-throwing case.
     */
    private int getSeamlessFile(String[] origins, String[] dsts, int width, int height, String offset) {
        SeamlessWorker seamlessWorker = new SeamlessWorker();
        seamlessWorker.init(width, height, offset);
        int ret = 0;
        for (int i = 0; i < origins.length; i++) {
            if (i == 0) {
                ret = seamlessWorker.blendImage(origins[i], dsts[i], width, height);
            } else {
                ret = seamlessWorker.blendImageWithNotSetImage(origins[i], dsts[i], width, height);
            }
            sLogger.d("seamless: " + origins[i] + "  " + ret);
            if (ret < 0)
                break;
        }
        seamlessWorker.release();
        return ret;
    }

    private HdrResult getRGBHdr(String[] paths) {
        Hdr hdr = new Hdr();
        // Same three-path join as getHDRFile, but with a null output path, and the first path as
        // the third argument.
        return hdr.doHdr(paths[0] + ";" + paths[1] + ";" + paths[2], null, paths[0]);
    }

    private int getHDRFile(String[] paths, String hdrFilePath, IWork work, boolean applySeamless) {
        Hdr hdr = new Hdr();
        int ret = 0;
        // The brackets go in as one ";"-joined list, with the first one's EXIF and the result's
        // folder for the merge's temporary files.
        boolean success = hdr.doHdr(paths[0] + ";" + paths[1] + ";" + paths[2], hdrFilePath, paths[0], new File(hdrFilePath).getParent(), applySeamless);
        // The boolean becomes 0 or -1. Only without seamless blending does the result file get an
        // extra-info block of kind 3, with the work's offset and camera type written into it and
        // saved.
        ret = success ? 0 : -1;
        if (ret == 0) {
            if (!applySeamless) {
                ImageAsset dstAsset = new ImageAsset(hdrFilePath);
                dstAsset.appendNewExtraInfo(3);
                AssetUtils.setOffset(dstAsset, work.getOffset());
                AssetUtils.setCameraType(dstAsset, work.getCameraType());
                dstAsset.save();
            }
        }
        return ret;
    }

    /**
     * 生成等距图片
     *
     * @param work           当前素材
     * @param resultFilePath 生成文件路径
     * @param exportMode     导出模式
     * @param width          生成图片的宽
     * @param height         生成图片的高
     * @param fov            图片展开的角度
     * @param distance       镜头的位置据球心
     * @param yaw            取图点的经度
     * @param pitch          取图点的纬度
     * @param result         结果回调
     */
    public void exportImage(IWork work, String resultFilePath, ExportMode exportMode, int width, int height, double fov, double distance, double yaw, double pitch, IOperationResult result) {
        Transform transform = new Transform();
        // distance is converted to the Bmg scale before use.
        float bmgDistance = FovDistanceUtils.convertRajawaliDistanceToBmgDistance((float) distance);
        // fov arrives in degrees along the width. It is turned into the height-axis fov using the
        // width/height aspect, then into radians.
        transform.setFov((float) Math.toRadians(FovDistanceUtils.convertXFovToYFov(fov, width, height)));
        transform.setDistance(bmgDistance);
        transform.setYaw((float) yaw);
        transform.setPitch((float) pitch);
        IExportImageParams params = new SimpleExportImageParams();
        params.setPath(resultFilePath);
        params.setWidth(width);
        params.setHeight(height);
        params.setApplyWatermark(false);
        params.setUseTransform(true);
        // PANORAMA selects render model type 10, and every other mode selects 1. Yaw and pitch are
        // passed on with no unit conversion, unlike fov.
        params.setRenderModelType(exportMode == ExportMode.PANORAMA ? 10 : 1);
        params.setTransform(transform);
        // Each export gets a fresh event id, and its listener forwards events to result.
        ImageToImageTask task = new ImageToImageTask(EventIdUtils.getEventId(), new SimpleImageParams(work), params,
                getExportListener(result));
        ExportManager.getInstance().startExport(task);
    }

    /**
     * 生成视频文件
     *
     * @param work           当前素材
     * @param resultFilePath 生成文件路径
     * @param exportMode     导出模式
     * @param width          生成视频的宽
     * @param height         生成视频的高
     * @param bitrate        生成视频的码率
     * @param fps            生成视频的帧率
     * @param result         结果回调
     */
    public void exportVideo(IWork work, String resultFilePath, ExportMode exportMode, int width, int height, int bitrate, int fps, IOperationResult result) {
        // No transform is set, so video export has no counterpart to exportImage's fov, distance,
        // yaw and pitch inputs.
        IExportVideoParams params = new SimpleExportVideoParams();
        params.setPath(resultFilePath);
        params.setWidth(width);
        params.setHeight(height);
        params.setApplyWatermark(false);
        params.setBitrate(bitrate);
        params.setFps(fps);
        params.setRenderModelType(exportMode == ExportMode.PANORAMA ? 10 : 1);

        VideoToVideoTask task = new VideoToVideoTask(EventIdUtils.getEventId(), new SimpleVideoParams(work), params,
                getExportListener(result));
        ExportManager.getInstance().startExport(task);
    }

    /**
     * Every forwarding call checks for a null result, so callers may pass null. File-size changes
     * are dropped.
     */
    private IExportListener getExportListener(IOperationResult operationResult) {
        return new IExportListener() {
            @Override
            public void onComplete(int eventId) {
                if (operationResult != null) {
                    operationResult.onSuccess();
                }
            }

            @Override
            public void onCancel(int eventId) {
                // A cancel is reported through onFail with its own code. Errors pass their
                // errorType through as the code.
                if (operationResult != null) {
                    operationResult.onFail(-31013);
                }
            }

            @Override
            public void onError(int eventId, int errorType, String errorMessage) {
                if (operationResult != null) {
                    // The export's errorType is passed on unchanged as the failure code.
                    operationResult.onFail(errorType);
                }
            }

            @Override
            public void onProgress(int eventId, float progress) {
                if (operationResult != null) {
                    operationResult.onProgress(progress);
                }
            }

            @Override
            public void onFileSizeChanged(int eventId, String file, long fileLength) {

            }
        };
    }

    public interface IOperationResult {

        void onSuccess();

        /**
         * A no-op default, so implementers only have to handle success and failure.
         */
        default void onProgress(float progress) {
        }

        void onFail(int errorCode);
    }

    public interface IGenerateResult {
        /**
         * Receives null for NONE and HDR, and the merge result for HDR_RGB.
         */
        void onSuccess(HdrResult hdrResult);

        void onFail(int errorCode);
    }

    public enum ConnectBy {
        USB,
        AP
    }

    public enum HDRType {
        NONE,
        HDR,
        HDR_RGB
    }

    public enum ExportMode {
        PANORAMA,
        SPHERE
    }
}
