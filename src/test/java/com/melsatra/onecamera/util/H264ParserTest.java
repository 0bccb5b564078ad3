/*
 * Feeds Annex B byte streams to H264Parser and checks how readFrame splits them into frames and
 * which FrameType it assigns. The test also checks which bytes getCsdData returns and where the
 * frame's offset and size point.
 */
package com.melsatra.onecamera.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class H264ParserTest {

    /**
     * Each array holds a start code (four bytes, or three for IDR), a NAL header byte and a short
     * payload; the low five bits of the header give the H.264 NAL type, for example 0x67 & 0x1F =
     * 7 (SPS), 0x68 gives 8 (PPS), 0x65 gives 5 (IDR slice) and 0x41 gives 1 (non-IDR slice).
     */
    private static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xC0, 0x33};
    private static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80};
    private static final byte[] IDR = {0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x27, 0x27};
    private static final byte[] SLICE = {0, 0, 0, 1, 0x41, (byte) 0x9A, 0x27, 0x27};

    /**
     * Grows the result with Arrays.copyOf for each part in turn, keeping the order of the
     * arguments.
     */
    private static byte[] concat(byte[]... parts) {
        byte[] all = new byte[0];
        for (byte[] part : parts) {
            int at = all.length;
            all = Arrays.copyOf(all, at + part.length);
            System.arraycopy(part, 0, all, at, part.length);
        }
        return all;
    }

    @Test
    public void idrAfterParameterSetsCarriesTheCsd() {
        H264Parser parser = new H264Parser();
        parser.feedData(concat(SPS, PPS, IDR), 0, SPS.length + PPS.length + IDR.length);
        H264Parser.H264Frame frame = new H264Parser.H264Frame();

        // With SPS and PPS ahead of it, the IDR is reported as one frame that spans all three NAL
        // units, while getCsdData returns only the two parameter sets.
        assertTrue(parser.readFrame(frame));
        assertEquals(H264Parser.FrameType.IDR, frame.type);
        assertArrayEquals(concat(SPS, PPS), parser.getCsdData());
        assertArrayEquals(concat(SPS, PPS, IDR), Arrays.copyOfRange(frame.data, frame.offset, frame.offset + frame.size));
        // The fed bytes are fully consumed, so no further frame is available.
        assertFalse(parser.readFrame(frame));
    }

    @Test
    public void framesWithoutCsdAndOtherSlicesPointIntoTheFedBuffer() {
        H264Parser parser = new H264Parser();
        byte[] data = concat(IDR, SLICE);
        parser.feedData(data, 0, data.length);
        H264Parser.H264Frame frame = new H264Parser.H264Frame();

        assertTrue(parser.readFrame(frame));
        // Without parameter sets before it, the same IDR NAL is typed IFrame rather than IDR.
        assertEquals(H264Parser.FrameType.IFrame, frame.type);
        assertEquals(IDR.length, frame.size);
        assertTrue(parser.readFrame(frame));
        assertEquals(H264Parser.FrameType.Other, frame.type);
        // Offsets index into the array that was fed: the slice starts right where the IDR ends.
        assertEquals(IDR.length, frame.offset);
        assertEquals(SLICE.length, frame.size);
    }
}
