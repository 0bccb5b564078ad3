package com.melsatra.sdk.ui.player.capture;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;

import com.melsatra.onestream.ImageData;
import com.melsatra.sdk.ui.player.listener.IBasePlayerViewListener;
import com.melsatra.testing.MediaFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CapturePlayerViewTest {

    private static ImageData frame(boolean keyFrame, long timeMs) {
        ImageData data = new ImageData();
        data.data = new byte[]{0, 0, 0, 1, (byte) (keyFrame ? 0x65 : 0x41), 1, 2, 3};
        data.data_size = data.data.length;
        data.csd = new byte[]{0, 0, 0, 1, 0x67, 0x42, 0, 0, 0, 1, 0x68, 0x1};
        data.flags = keyFrame ? 1 : 0;
        data.timestampNs = timeMs * 1000000;
        data.width = 1920;
        data.height = 960;
        return data;
    }

    @Test
    public void decodesPreviewStreamOnceLoaded() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        CapturePlayerView view = new CapturePlayerView(activity);
        activity.setContentView(view, new ViewGroup.LayoutParams(400, 200));
        boolean[] loaded = {false};
        view.setBasePlayerViewListener(new IBasePlayerViewListener() {
            @Override
            public void onLoadingFinish() {
                loaded[0] = true;
            }
        });
        SimpleCaptureParams params = new SimpleCaptureParams();
        params.setScreenRatio(new int[]{-1, -1});
        view.setParams(params, new SimplePlayCaptureParams());
        view.play();
        MediaFiles.waitFor(() -> loaded[0]);

        view.getPipeline().onVideoStream(new ImageData[]{frame(false, 0)});
        view.getPipeline().onVideoStream(new ImageData[]{frame(true, 33)});
        view.getPipeline().onVideoStream(new ImageData[]{frame(false, 66)});
        assertEquals(2, view.getDecodedFrameCount());

        view.destroyResources();
        view.getPipeline().onVideoStream(new ImageData[]{frame(true, 99)});
        assertEquals(0, view.getDecodedFrameCount());
    }
}
