/*
 * Stand-in for the render engine's picture exporter. On its thread it decodes the first source
 * file, hands the pixels to onDecodeData, asks for the clip's render info, reports the frame
 * (onFrameRender, where the caller sets the view), draws what the clip's camera sees (or the
 * whole picture for the flat model 10) at the output size, draws the overlay from onGetDashboard
 * over it and writes a JPEG to the output path.
 */
package com.melsatra.arvbmg.exporter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.melsatra.arvbmg.previewer.BMGImageSessionRender;
import com.melsatra.arvbmg.previewer.ClipRenderInfo;
import com.melsatra.arvbmg.util.ProjectUtil;
import com.melsatra.graphicpath.render.base.BaseCameraController;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class BMGImageExport extends OneExport {

    public interface ThumbExportCallback {
        ClipRenderInfo onGetClipRenderInfo(int clipIndex);

        void onDecodeData(ByteBuffer pixels, int width, int height);

        void onFrameRender(int clipIndex, double posInSeconds, double leftEyeDegree, double rightEyeDegree);

        DashBoardImage onGetDashboard(int clipIndex, double posInSeconds, double leftEyeDegree, double rightEyeDegree);
    }

    private final ImageExportInfo mInfo;
    private final ThumbExportCallback mCallback;
    private long mTimestamp;
    private String mOutputPath;

    public BMGImageExport(ImageExportInfo info, ThumbExportCallback callback) {
        mInfo = info;
        mCallback = callback;
    }

    /**
     * The frame's time (ms) and the JPEG's path; overwrite is always done here.
     */
    public void setOutputInfo(long timestamp, String path, boolean overwrite) {
        mTimestamp = timestamp;
        mOutputPath = path;
    }

    @Override
    protected ExportError export() {
        Bitmap picture = BMGImageSessionRender.decode(mInfo.mUrls[0]);
        if (picture == null) {
            return new ExportError(-1, "BMGImageExport", "cannot decode " + mInfo.mUrls[0]);
        }
        ByteBuffer pixels = ByteBuffer.allocate(picture.getByteCount());
        picture.copyPixelsToBuffer(pixels);
        pixels.rewind();
        mCallback.onDecodeData(pixels, picture.getWidth(), picture.getHeight());
        ClipRenderInfo info = mCallback.onGetClipRenderInfo(0);
        double seconds = mTimestamp / 1000.0;
        mCallback.onFrameRender(0, seconds, 0, 0);
        DashBoardImage overlay = mCallback.onGetDashboard(0, seconds, 0, 0);
        if (isCanceled()) {
            return null;
        }
        BaseCameraController camera = info.getModelType() != 10 && info.getICameraControllerFactory() != null
                ? info.getICameraControllerFactory().createCameraController() : null;
        Bitmap frame = Bitmap.createBitmap(mInfo.mWidth, mInfo.mHeight, Bitmap.Config.ARGB_8888);
        ProjectUtil.renderView(picture, camera, frame);
        if (overlay != null) {
            new Canvas(frame).drawBitmap(overlay.getBitmap(), null, new Rect(0, 0, mInfo.mWidth, mInfo.mHeight), null);
        }
        notifyProgress(0.9);
        try (OutputStream out = new FileOutputStream(mOutputPath)) {
            frame.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            return new ExportError(-2, "BMGImageExport", "cannot write " + mOutputPath + ": " + e.getMessage());
        }
        notifyProgress(1);
        return null;
    }
}
