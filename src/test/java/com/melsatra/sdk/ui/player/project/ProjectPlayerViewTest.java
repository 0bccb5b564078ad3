/*
 * Plays a project of two copies of the 10 s test video, each trimmed to 3000..7000 and joined by
 * one 1000 ms cut scene. It checks the timeline arithmetic and the order of the clip and cut-scene
 * callbacks. Positions run over the joined project timeline, not over any one source file. After
 * loading, the main looper clock is advanced by hand.
 */
package com.melsatra.sdk.ui.player.project;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.melsatra.sdk.model.work.LocalWork;
import com.melsatra.sdk.model.work.PairWork;
import com.melsatra.sdk.ui.player.listener.IBasePlayerViewListener;
import com.melsatra.sdk.ui.player.listener.IProjectPlayerViewListener;
import com.melsatra.sdk.ui.player.params.CutScene;
import com.melsatra.sdk.ui.player.video.IVideoParams;
import com.melsatra.sdk.ui.player.video.SimpleVideoParams;
import com.melsatra.sdk.ui.player.video.VideoPlayerViewTest;
import com.melsatra.testing.MediaFiles;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProjectPlayerViewTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    @Test
    public void playsClipsThroughTheirCutScene() throws Exception {
        List<IVideoParams> clips = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // VideoPlayerViewTest.video registers each file's metadata and track with the shadows,
            // so each clip has 10 s to trim.
            SimpleVideoParams clip = new SimpleVideoParams(new PairWork(new LocalWork(new String[]{
                    VideoPlayerViewTest.video(mTmp.newFile("VID_" + i + ".mp4")).getPath()}), null));
            clip.setTrimStart(3000);
            clip.setTrimEnd(7000);
            clips.add(clip);
        }
        IProjectParams project = new IProjectParams() {
            public List<IVideoParams> getVideoParamsList() {
                return clips;
            }

            public List<CutScene> getCutSceneList() {
                // One cut scene of 1000 ms; its asset name is passed through as given.
                return Collections.singletonList(new CutScene("fade.json", 1000));
            }

            public int[] getScreenRatio() {
                return null;
            }

            // The params report no screen ratio, no background music and no watermark, so only the
            // clips and the cut scene build the timeline.
            public void setScreenRatio(int[] screenRatio) {
            }

            public boolean containsBgmData() {
                return false;
            }

            public String getBgmUrl() {
                return null;
            }

            public long getBgmDuration() {
                return 0;
            }

            public long getBgmOffset() {
                return 0;
            }

            public double getBgmWeight() {
                return 0;
            }

            public boolean isWatermarkEnabled() {
                return false;
            }

            public String getWatermarkResourcesPath() {
                return null;
            }
        };
        Activity activity = Robolectric.setupActivity(Activity.class);
        ProjectPlayerView view = new ProjectPlayerView(activity);
        activity.setContentView(view, new ViewGroup.LayoutParams(400, 200));
        boolean[] finished = {false};
        List<String> events = new ArrayList<>();
        view.setBasePlayerViewListener(new IBasePlayerViewListener() {
            @Override
            public void onLoadingFinish() {
                finished[0] = true;
            }
        });
        view.setProjectPlayerViewListener(new IProjectPlayerViewListener() {
            @Override
            public void onPlayClip(int clipIndex) {
                events.add("clip " + clipIndex);
            }

            @Override
            public void onPlayCutScene(int clipIndex, int cutSceneIndex) {
                events.add("cut scene " + clipIndex + "-" + cutSceneIndex);
            }
        });

        view.setParams(project, new VideoPlayerViewTest.PlayParams());
        // Each clip plays 4000 ms, and the cut scene overlaps the last 1000 ms of clip 0. So clip
        // 0 runs 0..4000, the cut scene 3000..4000 and clip 1 3000..7000, for a total of 4000 +
        // 4000 - 1000 = 7000.
        assertArrayEquals(new long[]{3000, 7000}, view.getClipPositionRange(1));
        assertArrayEquals(new long[]{3000, 4000}, view.getCutScenePositionRange(0));
        assertEquals(7000, view.getVideoTotalDuration());
        view.play();
        MediaFiles.waitFor(() -> finished[0]);
        // Play only loads the project; resume starts the clock, and then 4500 ms of main looper
        // time is run.
        view.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        // At 4500 ms the timeline has passed clip 0 and the cut scene and is inside clip 1, so the
        // three events arrive in that order. The cut-scene callback receives 0 and 1 as its two
        // indices.
        assertEquals(Arrays.asList("clip 0", "cut scene 0-1", "clip 1"), events);
        assertEquals(4500, view.getVideoCurrentPosition(), 50);
        view.destroyResources(true);
    }
}
