/*
 * Stand-in for the camera's image and video encoders (the device is not rebuilt here): makes the
 * media files and preview frames that the stand-in camera (OneDriver) hands out. Pictures are
 * baseline JPEGs of one flat grey level; video is H.264 (Baseline, CAVLC) with one intra frame
 * per access unit, every macroblock I_16x16 with DC prediction and no residual.
 */
package com.melsatra.onecamera;

import java.io.ByteArrayOutputStream;

final class StandInMedia {

    private StandInMedia() {
    }

    /**
     * A JPEG of width x height pixels, all of the grey level (0..255).
     */
    static byte[] jpeg(int width, int height, int level) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xFF); out.write(0xD8);
        // one quantization table of ones
        segment(out, 0xDB, concat(new byte[]{0}, fill(64, 1)));
        segment(out, 0xC0, new byte[]{8, (byte) (height >> 8), (byte) height, (byte) (width >> 8), (byte) width, 1, 1, 0x11, 0});
        // DC table: categories 0..11, each a 4-bit code equal to the category
        byte[] dc = new byte[1 + 16 + 12];
        dc[4] = 12;
        for (int i = 0; i < 12; i++) {
            dc[17 + i] = (byte) i;
        }
        segment(out, 0xC4, dc);
        // AC table: end of block only, code 0
        byte[] ac = new byte[1 + 16 + 1];
        ac[0] = 0x10;
        ac[1] = 1;
        segment(out, 0xC4, ac);
        segment(out, 0xDA, new byte[]{1, 1, 0, 0, 63, 0});
        Bits bits = new Bits(true);
        int dcValue = 8 * (level - 128);
        int blocks = ((width + 7) / 8) * ((height + 7) / 8);
        for (int i = 0; i < blocks; i++) {
            int diff = i == 0 ? dcValue : 0;
            int size = diff == 0 ? 0 : 32 - Integer.numberOfLeadingZeros(Math.abs(diff));
            bits.u(4, size);
            bits.u(size, diff < 0 ? diff - 1 : diff);
            bits.u(1, 0);
        }
        bits.align(1);
        byte[] data = bits.bytes();
        out.write(data, 0, data.length);
        out.write(0xFF); out.write(0xD9);
        return out.toByteArray();
    }

    private static void segment(ByteArrayOutputStream out, int marker, byte[] body) {
        out.write(0xFF);
        out.write(marker);
        out.write((body.length + 2) >> 8);
        out.write(body.length + 2);
        out.write(body, 0, body.length);
    }

    private static byte[] fill(int n, int value) {
        byte[] b = new byte[n];
        java.util.Arrays.fill(b, (byte) value);
        return b;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /**
     * Annex-B SPS and PPS for a picture of width x height.
     */
    static byte[] h264Csd(int width, int height) {
        int mbWidth = (width + 15) / 16;
        int mbHeight = (height + 15) / 16;
        Bits sps = new Bits(false);
        sps.u(8, 66);                   // Baseline
        sps.u(8, 0xC0);
        sps.u(8, 51);
        sps.ue(0);                      // seq_parameter_set_id
        sps.ue(0);                      // log2_max_frame_num_minus4
        sps.ue(2);                      // pic_order_cnt_type
        sps.ue(1);                      // max_num_ref_frames
        sps.u(1, 0);
        sps.ue(mbWidth - 1);
        sps.ue(mbHeight - 1);
        sps.u(1, 1);                    // frame_mbs_only_flag
        sps.u(1, 1);                    // direct_8x8_inference_flag
        boolean crop = mbWidth * 16 != width || mbHeight * 16 != height;
        sps.u(1, crop ? 1 : 0);
        if (crop) {
            sps.ue(0);
            sps.ue((mbWidth * 16 - width) / 2);
            sps.ue(0);
            sps.ue((mbHeight * 16 - height) / 2);
        }
        sps.u(1, 0);                    // no VUI
        Bits pps = new Bits(false);
        pps.ue(0);
        pps.ue(0);
        pps.u(1, 0);                    // CAVLC
        pps.u(1, 0);
        pps.ue(0);
        pps.ue(0);
        pps.ue(0);
        pps.u(1, 0);
        pps.u(2, 0);
        pps.se(0);
        pps.se(0);
        pps.se(0);
        pps.u(1, 1);                    // deblocking_filter_control_present_flag
        pps.u(1, 0);
        pps.u(1, 0);
        return concat(nal(0x67, sps), nal(0x68, pps));
    }

    /**
     * One Annex-B IDR slice of the whole picture.
     */
    static byte[] h264Idr(int width, int height, int idrPicId) {
        int macroblocks = ((width + 15) / 16) * ((height + 15) / 16);
        Bits slice = new Bits(false);
        slice.ue(0);                    // first_mb_in_slice
        slice.ue(7);                    // I slice
        slice.ue(0);                    // pic_parameter_set_id
        slice.u(4, 0);                  // frame_num
        slice.ue(idrPicId);
        slice.u(1, 0);                  // no_output_of_prior_pics_flag
        slice.u(1, 0);                  // long_term_reference_flag
        slice.se(0);                    // slice_qp_delta
        slice.ue(1);                    // deblocking off
        for (int i = 0; i < macroblocks; i++) {
            slice.ue(3);                // I_16x16, DC prediction, no coded blocks
            slice.ue(0);                // chroma DC prediction
            slice.se(0);                // mb_qp_delta
            slice.u(1, 1);              // luma DC block: no coefficients
        }
        return nal(0x65, slice);
    }

    private static byte[] nal(int header, Bits rbsp) {
        rbsp.u(1, 1);
        rbsp.align(0);
        byte[] payload = rbsp.bytes();
        ByteArrayOutputStream out = new ByteArrayOutputStream(payload.length + 16);
        out.write(0); out.write(0); out.write(0); out.write(1);
        out.write(header);
        int zeros = 0;
        for (byte b : payload) {
            if (zeros >= 2 && (b & 0xFF) <= 3) {
                out.write(3);
                zeros = 0;
            }
            out.write(b);
            zeros = b == 0 ? zeros + 1 : 0;
        }
        return out.toByteArray();
    }

    /**
     * MSB-first bit writer; for JPEG data a 0xFF byte is followed by a stuffed 0x00.
     */
    private static final class Bits {
        private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();
        private final boolean mJpeg;
        private int mCurrent;
        private int mCount;

        Bits(boolean jpeg) {
            mJpeg = jpeg;
        }

        void u(int n, int value) {
            for (int i = n - 1; i >= 0; i--) {
                mCurrent = (mCurrent << 1) | ((value >> i) & 1);
                if (++mCount == 8) {
                    mOut.write(mCurrent);
                    if (mJpeg && mCurrent == 0xFF) {
                        mOut.write(0);
                    }
                    mCurrent = 0;
                    mCount = 0;
                }
            }
        }

        void ue(int value) {
            int length = 32 - Integer.numberOfLeadingZeros(value + 1);
            u(length - 1, 0);
            u(length, value + 1);
        }

        void se(int value) {
            ue(value <= 0 ? -2 * value : 2 * value - 1);
        }

        void align(int bit) {
            while (mCount != 0) {
                u(1, bit);
            }
        }

        byte[] bytes() {
            return mOut.toByteArray();
        }
    }
}
