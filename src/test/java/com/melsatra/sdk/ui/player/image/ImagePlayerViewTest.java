/*
 * Plays a 360 x 180 JPEG panorama in ImagePlayerView inside a real activity with native graphics.
 * It checks the rendered frame, the active filter list and the camera transform. A listener counts
 * onLoadingFinish calls, the first GraphicView child supplies the frame, and the private
 * BMGSessionRender is read by reflection to list the filters. A drag turns the view, and a new
 * ViewMode resets yaw and sets FOV, distance and a square layout. Beauty and style filters added
 * afterwards go before the watermark.
 */
package com.melsatra.sdk.ui.player.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.melsatra.arvbmg.previewer.BMGSessionRender;
import com.melsatra.arvbmg.previewer.ClipRenderInfo;
import com.melsatra.graphicpath.ui.GraphicView;
import com.melsatra.sdk.model.IWork;
import com.melsatra.sdk.model.stylefilter.StyleFilter;
import com.melsatra.sdk.model.work.LocalWork;
import com.melsatra.sdk.model.work.PairWork;
import com.melsatra.sdk.ui.player.capture.SimplePlayCaptureParams;
import com.melsatra.sdk.ui.player.listener.IBasePlayerViewListener;
import com.melsatra.sdk.ui.player.params.ViewMode;
import com.melsatra.testing.MediaFiles;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePlayerViewTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    /**
     * Joins the capture play params with IPlayImageParams, so that one object serves as the image
     * play params.
     */
    static class PlayParams extends SimplePlayCaptureParams implements IPlayImageParams {
    }

    private static List<String> filterNames(ImagePlayerView view) {
        // mRender is private, so its filter list is read through Robolectric's ReflectionHelpers.
        // Renaming that field breaks this helper.
        BMGSessionRender render = ReflectionHelpers.getField(view, "mRender");
        List<String> names = new ArrayList<>();
        for (ClipRenderInfo.FilterInfo info : render.getFilterInfos()) {
            names.add(info.getFilterName());
        }
        return names;
    }

    /**
     * A slow drag, so it ends without a fling.
     */
    private static void drag(GraphicView view, float dx) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100 + dx / 2, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100 + dx, 100, 0));
        // The pointer stays still at its end point from t + 20 to t + 900, so there is no velocity
        // left when ACTION_UP arrives.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_MOVE, 100 + dx, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100 + dx, 100, 0));
    }

    @Test
    public void playsPanoramaAndFollowsViewModeGesturesAndFilters() throws Exception {
        File picture = MediaFiles.jpeg(mTmp.newFile("pano.jpg"), 360, 180);
        File watermark = MediaFiles.jpeg(mTmp.newFile("logo.jpg"), 40, 10);
        IWork work = new PairWork(new LocalWork(new String[]{picture.getPath()}), null);
        // These anonymous params turn the watermark on and point it at the 40 x 10 logo file,
        // which is why the first filter list holds only "watermark".
        SimpleImageParams params = new SimpleImageParams(work) {
            @Override
            public boolean isWatermarkEnabled() {
                return true;
            }

            @Override
            public String getWatermarkResourcesPath() {
                return watermark.getPath();
            }
        };
        PlayParams playParams = new PlayParams();
        playParams.setApplyWatermark(true);
        Activity activity = Robolectric.setupActivity(Activity.class);
        ImagePlayerView view = new ImagePlayerView(activity);
        activity.setContentView(view, new ViewGroup.LayoutParams(400, 200));
        int[] finished = {0};
        view.setBasePlayerViewListener(new IBasePlayerViewListener() {
            @Override
            public void onLoadingFinish() {
                finished[0]++;
            }
        });

        view.setParams(params, playParams);
        view.play();
        // Play loads asynchronously. Waiting for exactly one onLoadingFinish makes sure loading
        // has finished before the frame is read.
        MediaFiles.waitFor(() -> finished[0] == 1);
        GraphicView graphicView = (GraphicView) view.getChildAt(0);
        MediaFiles.waitFor(() -> graphicView.getFrame() != null);
        Bitmap frame = graphicView.getFrame();
        // The red and green of the centre pixel are expected near 127, within 12 either way.
        int centre = frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2);
        assertEquals(127, Color.red(centre), 12);
        assertEquals(127, Color.green(centre), 12);
        assertEquals("[watermark]", filterNames(view).toString());

        float yaw = view.getCameraTransform().getYaw();
        drag(graphicView, 200);
        MediaFiles.waitFor(() -> view.getCameraTransform().getYaw() != yaw);
        // Dragging 200 px to the right raises yaw; only the direction is checked, not the amount.
        assertTrue(view.getCameraTransform().getYaw() > yaw);

        // A BMG mode with a 1:1 ratio. The checks below show yaw reset to 0, FOV 1.5 and distance
        // 0.5 taken from its arguments, and the GraphicView resized to a square.
        ViewMode little = new ViewMode(ViewMode.Type.BMG, 1, 1, 0.5f, 2f, 1.5f, 0f, 1f, 0.5f);
        view.setViewMode(little);
        MediaFiles.waitFor(() -> Math.abs(view.getCameraTransform().getYaw()) < 1e-3);
        assertEquals(1.5f, view.getCameraTransform().getFov(), 1e-3);
        assertEquals(0.5f, view.getCameraTransform().getDistance(), 1e-3);
        assertEquals(graphicView.getLayoutParams().width, graphicView.getLayoutParams().height);

        view.setBeautyFilterLevel(2);
        view.setStyleFilter(new StyleFilter() {
            @Override
            public String getFilterName() {
                return "warm";
            }

            @Override
            public String getAssetPath() {
                return null;
            }

            @Override
            public byte[] getData() {
                return new byte[]{1};
            }
        });
        // The style filter shows up as lut_style_filter and goes first, beauty comes second, and
        // the watermark stays last.
        assertEquals("[lut_style_filter, beautify, watermark]", filterNames(view).toString());
        assertNotEquals(0, finished[0]);
        view.destroyResources();
    }
}
