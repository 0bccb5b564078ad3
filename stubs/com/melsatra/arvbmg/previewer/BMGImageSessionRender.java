/*
 * Stand-in for the render engine's picture session (see BMGSessionRender). A rebuild decodes the
 * picture off the handler's thread, then on it asks for the clip's render info, reports
 * onPrepared, draws, reports onComplete and keeps drawing at the frame rate for the camera's
 * moves. A picture that cannot be decoded reports onFail.
 */
package com.melsatra.arvbmg.previewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

public class BMGImageSessionRender extends BMGSessionRender {

    /**
     * Pictures are decoded at most this wide.
     */
    private static final int MAX_PICTURE_WIDTH = 2048;

    private Bitmap mPicture;

    public BMGImageSessionRender(Context context, Callbacks callbacks, PreviewerRenderCallback renderCallback, Handler handler) {
        super(context, callbacks, renderCallback, handler);
    }

    public void rebuildRenderWithSource(BMGImagePreviewerSource source) {
        String url = source.getUrls()[0];
        new Thread(() -> {
            Bitmap picture = decode(url);
            mHandler.post(() -> {
                if (mTerminated) {
                    return;
                }
                if (picture == null) {
                    mCallbacks.onFail(-1, "BMGImageSessionRender", "cannot decode " + url);
                    return;
                }
                mPicture = picture;
                setClipRenderInfo(mRenderCallback.onGetClipRenderInfo(0));
                mCallbacks.onPrepared();
                renderFrame();
                mCallbacks.onComplete(0);
                startFrames();
            });
        }).start();
    }

    public static Bitmap decode(String url) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(url, bounds);
        if (bounds.outWidth <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = Math.max(1, bounds.outWidth / MAX_PICTURE_WIDTH);
        return BitmapFactory.decodeFile(url, options);
    }

    @Override
    protected void renderFrame() {
        mRenderCallback.onRenderBefore();
        draw(mPicture);
    }
}
