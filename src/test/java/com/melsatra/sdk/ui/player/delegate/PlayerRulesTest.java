/*
 * Checks player rules that need no view. It covers how speed sections become time scales over a
 * trim, and how SpeedSection sorts. It also covers the default field of view and distance a
 * RAJAWALI ViewMode yields, and the YXZ Euler split of a quaternion. The last test checks the
 * order and values of the render filters built from video params.
 */
package com.melsatra.sdk.ui.player.delegate;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import com.melsatra.arvbmg.previewer.ClipRenderInfo;
import com.melsatra.insbase.joml.Quaternionf;
import com.melsatra.insbase.joml.Vector3f;
import com.melsatra.sdk.model.lutfilter.LutFilter;
import com.melsatra.sdk.model.work.LocalWork;
import com.melsatra.sdk.model.work.PairWork;
import com.melsatra.sdk.ui.player.params.SpeedSection;
import com.melsatra.sdk.ui.player.params.ViewMode;
import com.melsatra.sdk.ui.player.utils.BMGUtils;
import com.melsatra.sdk.ui.player.video.SimpleVideoParams;
import com.melsatra.testing.MediaFiles;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    /**
     * Builds a speed section from start to end in source milliseconds, at the given speed.
     */
    private static SpeedSection section(long start, long end, float speed) {
        SpeedSection section = new SpeedSection();
        section.setStartTime(start);
        section.setEndTime(end);
        section.setSpeed(speed);
        return section;
    }

    @Test
    public void speedSectionsCoverTheTrimInOrderAndJoinEqualNeighbours() {
        // The sections are given out of order. The callback just stores each scale as a {start,
        // end, scale} array, so the result can be compared as text.
        List<Object> scales = BMGUtils.prepareTimeScales(10000, Arrays.asList(section(4000, 5000, 2), section(1000, 3000, 0.5f),
                section(3000, 4000, 2)), 1, 2000, 9000, true, new BMGUtils.ICallback() {
            public Object createTimeScale(double start, double end, double scale) {
                return new double[]{start, end, scale};
            }

            public double getStartTimeInSrc(Object o) {
                return ((double[]) o)[0];
            }

            public double getEndTimeInSrc(Object o) {
                return ((double[]) o)[1];
            }

            public double getScale(Object o) {
                return ((double[]) o)[2];
            }
        });
        List<String> text = new ArrayList<>();
        for (Object scale : scales) {
            text.add(Arrays.toString((double[]) scale));
        }
        // Trace with the trim 2000..9000: the 0.5 section 1000..3000 is cut at the trim start to
        // 2000..3000. The two 2x sections 3000..4000 and 4000..5000 touch, so they join into
        // 3000..5000. The uncovered rest, 5000..9000, is filled with scale 1.
        assertEquals("[[2000.0, 3000.0, 0.5], [3000.0, 5000.0, 2.0], [5000.0, 9000.0, 1.0]]", text.toString());

        // starts further apart than an int holds still sort by start
        List<SpeedSection> far = new ArrayList<>(Arrays.asList(section(3_000_000_000L, 3_000_000_500L, 2), section(0, 500, 2)));
        // The list starts with the later section, so this assert passes only if sorting moves the
        // section starting at 0 to the front.
        Collections.sort(far);
        assertEquals(0, far.get(0).getStartTime());
    }

    @Test
    public void rajawaliViewModeTurnsIntoVerticalFovAndSphereDistance() {
        ViewMode mode = new ViewMode(ViewMode.Type.RAJAWALI, 16, 9, 60, 120, 90, 0, 1000, 790);
        // The expected angle equals 2·atan(tan(90°/2)·9/16) = 2·atan(0.5625) ≈ 58.715°, and the
        // expected distance 0.79 is 790 / 1000.
        assertEquals(Math.toRadians(58.715), mode.getDefaultFov(), 1e-4);
        assertEquals(0.79f, mode.getDefaultDistance(), 1e-6);

        // rotationYXZ takes the Y, X and Z angles in that order. getEulerAnglesYXZ gives them back
        // with X in x, Y in y and Z in z.
        Quaternionf q = new Quaternionf().rotationYXZ(0.7f, -0.4f, 0.2f);
        Vector3f angles = q.getEulerAnglesYXZ(new Vector3f());
        assertEquals(-0.4f, angles.x, 1e-5);
        assertEquals(0.7f, angles.y, 1e-5);
        assertEquals(0.2f, angles.z, 1e-5);
    }

    @Test
    public void filtersKeepTheirOrderAndDenoiseFollowsIso() throws Exception {
        // 24 bytes, a long, an int, a long and an int in little-endian order, base64-encoded below
        // as the file's "aaa" extra info.
        ByteBuffer aaa = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).putLong(0).putInt(400).putLong(33).putInt(600);
        File file = MediaFiles.extraInfo(mTmp.newFile("VID.mp4"), "aaa", Base64.encodeToString(aaa.array(), Base64.NO_WRAP));
        SimpleVideoParams params = new SimpleVideoParams(new PairWork(new LocalWork(new String[]{file.getPath()}), null));
        params.setLutFilter(new LutFilter() {
            public byte[] getData() {
                return new byte[]{1};
            }

            public float[] getDimensions() {
                return new float[]{1, 1, 1};
            }

            public String getFilterName() {
                return "lut";
            }
        });
        params.setBeautyFilterLevel(3);
        params.setDenoise(true);
        // The LUT and beauty filters set above come first, in that order. Turning denoise on
        // appends colour control and sharpness after them, and their contrast and sharpness values
        // are checked for this file.
        ClipRenderInfo.FilterInfo[] infos = new RenderOptionDelegate(params, params).getFilterInfoArray(true);
        List<String> names = new ArrayList<>();
        for (ClipRenderInfo.FilterInfo info : infos) {
            names.add(info.getFilterName());
        }
        assertEquals("[lut_filter, beautify, color_control_filter, sharpness_filter]", names.toString());
        assertEquals(0.02f, infos[2].getFilterParams().get("contrast"));
        assertEquals(0.3f, infos[3].getFilterParams().get("sharpness"));
    }
}
