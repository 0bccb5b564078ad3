/*
 * Plays the test video in VideoPlayerView and checks trimming, a 2x speed section, seeking, a
 * custom play range and the overlays. A second test checks the proxy file transcoded for a fast
 * section. video() builds the media that the shadows report, and PlayParams supplies play settings
 * with the dashboard, float text, pivot point and GPS loading turned on. The main looper clock
 * moves only through idle, so every position follows from the times given. The asserted values
 * show that getVideoCurrentPosition runs on the speed-adjusted timeline, while getCurrentFrameTime
 * gives source time.
 */
package com.melsatra.sdk.ui.player.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.melsatra.graphicpath.render.engine.Transform;
import com.melsatra.insta360.dashboard.DashBoardView;
import com.melsatra.insta360.playstate.StatePoint;
import com.melsatra.sdk.model.work.LocalWork;
import com.melsatra.sdk.model.work.PairWork;
import com.melsatra.sdk.ui.player.capture.SimplePlayCaptureParams;
import com.melsatra.sdk.ui.player.delegate.ProxyDelegate;
import com.melsatra.sdk.ui.player.listener.IBasePlayerViewListener;
import com.melsatra.sdk.ui.player.listener.IVideoPlayerViewListener;
import com.melsatra.sdk.ui.player.params.Record;
import com.melsatra.sdk.ui.player.params.SpeedSection;
import com.melsatra.sdk.ui.player.widget.PivotPointView;
import com.melsatra.sdk.ui.player.widget.text.FloatTextData;
import com.melsatra.testing.MediaFiles;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerViewTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    /**
     * Play settings for these tests and for the project test: no autoplay, no looping and no
     * restored transform or position, with the overlays on. mApplyProxy is package-visible, so the
     * proxy test can switch it on directly.
     */
    public static class PlayParams extends SimplePlayCaptureParams implements IPlayVideoParams {
        private int mLoadingImageResId = -1;
        private int mLoadingBackgroundColor = Color.BLACK;
        private boolean mForceGridMaskDisplay;
        boolean mApplyProxy;

        public boolean isAutoPlayAfterPrepared() {
            return false;
        }

        public boolean isLooping() {
            return false;
        }

        public Transform getRestoreCameraTransform() {
            return null;
        }

        public long getRestorePlayPosition() {
            return 0;
        }

        public int getLoadingImageResId() {
            return mLoadingImageResId;
        }

        public void setLoadingImageResId(int resId) {
            mLoadingImageResId = resId;
        }

        public int getLoadingBackgroundColor() {
            return mLoadingBackgroundColor;
        }

        public void setLoadingBackgroundColor(int color) {
            mLoadingBackgroundColor = color;
        }

        public boolean isNeedLoadGpsInfo() {
            return true;
        }

        public boolean isApplyProxy() {
            return mApplyProxy;
        }

        public boolean isApplyDashboard() {
            return true;
        }

        public boolean isApplyFloatText() {
            return true;
        }

        public boolean isApplyPivotPoint() {
            return true;
        }

        public boolean isForceGridMaskDisplay() {
            return mForceGridMaskDisplay;
        }

        public void setForceGridMaskDisplay(boolean force) {
            mForceGridMaskDisplay = force;
        }
    }

    /**
     * A 720 x 360 video of 10 s at 30 fps, with GPS samples every second.
     */
    public static File video(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The file holds 64 zero bytes; the size, duration and frames reported for it come
            // from the shadow entries below.
            out.write(new byte[64]);
        }
        // Each GPS sample is 40 bytes, a long, three doubles and two floats (8 + 24 + 8), and
        // there are ten samples. The long steps by 1000 per sample and the third double by 1.
        ByteBuffer gps = ByteBuffer.allocate(40 * 10).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 10; i++) {
            gps.putLong(1000000 + i * 1000).putDouble(47 + i * 0.0001).putDouble(8).putDouble(400 + i).putFloat(10).putFloat(90);
        }
        // The samples go into the file as base64 extra info under the key "gps".
        MediaFiles.extraInfo(file, "gps", Base64.encodeToString(gps.array(), Base64.NO_WRAP));
        String path = file.getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "720");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 720, 360);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        // The shadow extractor serves this 4096-byte buffer as the track's data for this path.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, new byte[4096]);
        return file;
    }

    /**
     * Advances the main looper clock by ms and runs whatever falls due; this is what moves
     * playback time in these tests.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playsTrimWithSpeedSectionSeeksAndShowsOverlays() throws Exception {
        SimpleVideoParams params = new SimpleVideoParams(new PairWork(new LocalWork(new String[]{video(mTmp.newFile("VID_1.mp4")).getPath()}), null));
        params.setTrimStart(2000);
        params.setTrimEnd(8000);
        SpeedSection fast = new SpeedSection();
        fast.setStartTime(4000);
        fast.setEndTime(6000);
        fast.setSpeed(2);
        params.setSpeedSectionList(Collections.singletonList(fast));
        params.setRecordList(new ArrayList<>(Collections.singletonList(new Record(Record.Type.PIVOTPOINT,
                Collections.singletonList(new StatePoint(3000, new double[]{0, 0, -1}))))));
        params.setFloatTextDataList(Collections.singletonList(new FloatTextData(2000, 3500, "hello", Color.WHITE, 20, Gravity.CENTER, null)));
        Activity activity = Robolectric.setupActivity(Activity.class);
        VideoPlayerView view = new VideoPlayerView(activity);
        activity.setContentView(view, new ViewGroup.LayoutParams(400, 200));
        boolean[] finished = {false};
        int[] seeks = {0};
        int[] completions = {0};
        view.setBasePlayerViewListener(new IBasePlayerViewListener() {
            @Override
            public void onLoadingFinish() {
                finished[0] = true;
            }
        });
        view.setVideoPlayerViewListener(new IVideoPlayerViewListener() {
            @Override
            public void onSeekComplete() {
                seeks[0]++;
            }

            @Override
            public void onCompletion() {
                completions[0]++;
            }
        });

        view.setParams(params, new PlayParams());
        // Trim 2000..8000 with 2x over 4000..6000. Source 5000 is 4000 + 1000 / 2 = 4500 on the
        // media timeline. Media 5000 is 1000 past 4000, which is 2000 source ms, so it maps to
        // 6000.
        assertEquals(4500, view.convertSrcTimeToMediaTime(5000));
        assertEquals(6000, view.convertMediaTimeToSrcTime(5000));
        assertEquals(5000, view.getVideoTotalDuration(true));
        view.play();
        MediaFiles.waitFor(() -> finished[0]);
        assertEquals(9000, view.getVideoTotalDuration());
        assertEquals(5000, view.getVideoTotalDuration(true));
        // After loading, the position sits at the trim start, 2000.
        assertEquals(2000, view.getVideoCurrentPosition());

        view.resume();
        idle(1000);
        assertTrue(view.isPlaying());
        // 1000 ms of play before the fast section moves both the position and the frame time from
        // 2000 to 3000.
        assertEquals(3000, view.getVideoCurrentPosition(), 50);
        assertEquals(3000, view.getCurrentFrameTime(), 50);
        idle(50);
        ArrayList<View> texts = new ArrayList<>();
        view.findViewsWithText(texts, "hello", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, texts.size());
        PivotPointView pivot = null;
        DashBoardView dashBoard = null;
        for (View v : allViews(view)) {
            pivot = v instanceof PivotPointView ? (PivotPointView) v : pivot;
            dashBoard = v instanceof DashBoardView ? (DashBoardView) v : dashBoard;
        }
        // The pivot record's single state point at 3000 ms is in force by now, so the pivot's
        // first child is shown.
        assertEquals(View.VISIBLE, pivot.getChildAt(0).getVisibility());
        // The expected texts come from the GPS samples written by video() at this point of play;
        // changing those samples changes this string.
        assertEquals("[36.0 km/h, 403 m, 90°, 0.03 km, 9%]", dashBoard.getGaugeTexts().toString());

        idle(1500);
        // Starting from 3050, 950 ms at 1x reaches 4000, and the remaining 550 ms at 2x covers
        // 1100 source ms, so about 5100.
        assertEquals(5100, view.getCurrentFrameTime(), 80);
        view.pause();
        view.seekTo(100);
        idle(50);
        // A seek before the trim start clamps to 2000.
        assertEquals(2000, view.getVideoCurrentPosition());
        view.seekTo(99999);
        idle(50);
        // A seek past the end clamps to the trim end, 8000 source ms. That is 7000 on the media
        // timeline once the 1000 ms saved by the 2x section is taken off.
        assertEquals(7000, view.getVideoCurrentPosition());
        // Each of the two clamped seeks still reports onSeekComplete once.
        assertEquals(2, seeks[0]);

        view.setCustomizedPlayRange(3000, 3500);
        view.seekTo(3000);
        view.resume();
        idle(1000);
        // Playing from 3000 in the custom range 3000..3500 reaches 3500 within the 1000 ms. It
        // fires onCompletion once and leaves playback stopped at the end of the range.
        assertEquals(1, completions[0]);
        assertFalse(view.isPlaying());
        assertEquals(3500, view.getVideoCurrentPosition());
        view.resume();
        idle(100);
        assertTrue(view.isPlaying());
        // Resuming after completion starts again from the range start, so 100 ms later the
        // position is near 3000, within 120.
        assertEquals(3000, view.getVideoCurrentPosition(), 120);
        view.destroyResources(true);
    }

    @Test
    public void transcodesProxyOfFastSectionsBeforePlaying() throws Exception {
        SimpleVideoParams params = new SimpleVideoParams(new PairWork(new LocalWork(new String[]{video(mTmp.newFile("VID_2.mp4")).getPath()}), null));
        SpeedSection fast = new SpeedSection();
        fast.setStartTime(1000);
        fast.setEndTime(3000);
        fast.setSpeed(4);
        params.setSpeedSectionList(Collections.singletonList(fast));
        PlayParams playParams = new PlayParams();
        playParams.mApplyProxy = true;
        Activity activity = Robolectric.setupActivity(Activity.class);
        VideoPlayerView view = new VideoPlayerView(activity);
        activity.setContentView(view, new ViewGroup.LayoutParams(400, 200));
        boolean[] finished = {false};
        // -1 means no progress has been reported, so the >= 0 check below shows the listener was
        // called at least once.
        float[] proxyProgress = {-1};
        view.setBasePlayerViewListener(new IBasePlayerViewListener() {
            @Override
            public void onLoadingFinish() {
                finished[0] = true;
            }
        });
        view.setVideoPlayerViewListener(new IVideoPlayerViewListener() {
            @Override
            public void onGenerateProxyFileProgress(float progress) {
                proxyProgress[0] = progress;
            }
        });
        view.setParams(params, playParams);
        view.play();
        MediaFiles.waitFor(() -> finished[0]);
        assertTrue(proxyProgress[0] >= 0);
        // A separate ProxyDelegate given the same params must report proxy support and a non-empty
        // file at its proxy URL.
        ProxyDelegate proxy = new ProxyDelegate();
        proxy.setProxyParams(params);
        assertTrue(proxy.supportProxy());
        assertTrue(new File(proxy.getProxyUrl()).length() > 0);
        view.destroyResources(true);
    }

    /**
     * Collects the root and every descendant depth-first, so the pivot and dashboard views are
     * found wherever they sit in the tree.
     */
    private static ArrayList<View> allViews(View root) {
        ArrayList<View> views = new ArrayList<>(Collections.singletonList(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                views.addAll(allViews(((ViewGroup) root).getChildAt(i)));
            }
        }
        return views;
    }
}
