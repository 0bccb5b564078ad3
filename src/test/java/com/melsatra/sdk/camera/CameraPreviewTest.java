/*
 * Opens a preview stream on a ready WIFI camera, sends it to a test pipeline and checks the
 * frames, gyro samples and exposures it receives. Video frames go into a list that is locked on
 * both sides, because they arrive from the stream while the test thread counts them. Closing the
 * stream must report IDLE and stop further frames.
 */
package com.melsatra.sdk.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melsatra.camera.options.CameraStreamResolution;
import com.melsatra.onecamera.render.RenderMode;
import com.melsatra.onestream.AudioData;
import com.melsatra.onestream.Gyro;
import com.melsatra.onestream.ImageData;
import com.melsatra.onestream.pipeline.ICameraPreviewPipeline;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewTest {

    private final List<ImageData> mFrames = new ArrayList<>();
    private int mGyroSamples;
    private int mExposures;

    /**
     * Video frames are kept, and gyro samples and exposures are only counted.
     */
    private final ICameraPreviewPipeline mPipeline = new ICameraPreviewPipeline() {
        @Override
        public void onVideoStream(ImageData[] imageData) {
            synchronized (mFrames) {
                mFrames.addAll(Arrays.asList(imageData));
            }
        }

        @Override
        public void onAudioStream(AudioData audioData) {
        }

        @Override
        public void onGyroStream(LinkedList<Gyro.OneGyroField> samples) {
            mGyroSamples += samples.size();
        }

        @Override
        public void onExposureStream(long timestampNs, long exposureTimeMs) {
            mExposures++;
        }
    };

    @After
    public void tearDown() {
        CameraManager.getInstance().destroyCamera(BaseCamera.ConnectType.WIFI);
    }

    private int frameCount() {
        synchronized (mFrames) {
            return mFrames.size();
        }
    }

    @Test
    public void previewStreamFeedsThePipelineUntilClosed() {
        BaseCamera camera = CameraTesting.openReady(BaseCamera.ConnectType.WIFI);
        List<BaseCamera.PreviewStatus> statuses = new ArrayList<>();
        camera.setPreviewStatusChangedListener(statuses::add);

        // The stream is opened with the camera's own media offset.
        camera.openPreviewStream(CameraStreamResolution.CAMERA_STREAM_1520_760_30P, CameraStreamResolution.CAMERA_STREAM_240P,
                0, RenderMode.directDecoding(), false, 0, false, camera.getMediaOffset());
        CameraTesting.await(() -> camera.getPreviewStatus() == BaseCamera.PreviewStatus.OPENED);
        // The pipeline is attached only once the preview reports OPENED.
        camera.setPipeline(mPipeline);
        CameraTesting.await(() -> frameCount() >= 3);

        ImageData frame;
        synchronized (mFrames) {
            // The second frame is taken, and bit 1 of its flags marks it as a key frame.
            frame = mFrames.get(1);
        }
        assertEquals(1520, frame.width);
        assertEquals(760, frame.height);
        assertEquals(1, frame.flags & 1);
        // the key frame carries SPS and PPS (the codec config) before its IDR slice
        assertArrayEquals(frame.csd, Arrays.copyOfRange(frame.data, frame.data_offset, frame.data_offset + frame.csd.length));
        // Index 4 is just past a four-byte start code. 0x67 is the H.264 header byte of an SPS.
        assertEquals(0x67, frame.csd[4]);
        // After the codec config comes another four-byte start code, then 0x65, the header of an
        // IDR slice.
        assertEquals(0x65, frame.data[frame.data_offset + frame.csd.length + 4]);
        assertTrue(mGyroSamples > 0 && mExposures > 0);

        camera.closePreviewStream();
        // Closing reports IDLE right away, after OPENING and OPENED.
        assertEquals(List.of(BaseCamera.PreviewStatus.OPENING, BaseCamera.PreviewStatus.OPENED, BaseCamera.PreviewStatus.IDLE), statuses);
        CameraTesting.await(() -> true);
        int closedAt = frameCount();
        CameraTesting.await(() -> true);
        // The frame count is unchanged across two more waits, so no frames arrive after close.
        assertEquals(closedAt, frameCount());
    }
}
