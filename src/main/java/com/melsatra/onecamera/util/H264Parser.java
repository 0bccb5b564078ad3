/*
 * Splits queued H.264 byte-stream buffers into NAL units by scanning for Annex B start codes, and
 * hands them out as frames. feedData only queues a reference to the caller's array, so that array
 * must stay unchanged until its units are read. readNalu consumes units from the head of the
 * queue, narrowing each payload past the unit it returns and dropping payloads that are used up.
 * readFrame pulls units until one is a frame: it caches copies of SPS and PPS, joins them into
 * codec-specific data, and prefixes that data to IDR slices. reset clears both the queue and the
 * cached parameter sets.
 */
package com.melsatra.onecamera.util;

import android.util.Log;

import java.util.LinkedList;
import java.util.ListIterator;

public class H264Parser {
    private static final String TAG = "OneH264Parser";
    /**
     * Pending input in arrival order; readNalu always works on the head entry first.
     */
    private LinkedList<Payload> mParseBufQueue = new LinkedList<>();
    private byte[] mSps;
    private byte[] mPps;
    /**
     * SPS bytes followed by PPS bytes, each still including its start code, because unit offsets
     * point at the start code.
     */
    private byte[] mCsd;
    private SPSCallback mSPSCallback;

    /**
     * Lets IDR slices get a prefix before any SPS and PPS arrive; it is replaced once both have
     * been parsed.
     */
    public void setOriginalCSD(byte[] csd) {
        mCsd = csd;
    }

    public byte[] getCsdData() {
        return mCsd;
    }

    public void feedData(byte[] buf, int offset, int size) {
        Payload p = new Payload();
        p.buf = buf;
        p.offset = offset;
        p.size = size;
        p.oneNaluFound = false;
        mParseBufQueue.add(p);
    }

    /**
     * Copies the bytes so cached parameter sets survive the caller reusing its buffer.
     */
    private static byte[] dupBytes(byte[] bytes, int start, int len) {
        byte[] copy = new byte[len];
        System.arraycopy(bytes, start, copy, 0, len);
        return copy;
    }

    /**
     * Runs only when a callback is set; the native parser fills the one-element arrays, and the
     * callback fires only on a zero return.
     */
    private void parseSps() {
        if (mSPSCallback != null) {
            // widthHeight[0] = width, widthHeight[1] = height
            int[] widthHeight = new int[2];
            int[] bitrate = new int[1];
            float[] frameRate = new float[1];
            int ret = SPSPPSParser.nativeParse(mSps, widthHeight, bitrate, frameRate);
            if (ret == 0) {
                mSPSCallback.onSpsUpdate(widthHeight[0], widthHeight[1], bitrate[0], frameRate[0]);
            }
        }
    }

    /**
     * Returns true after filling one frame, or false once the queue holds no more complete units.
     * Delimiter and SEI units are skipped, and SPS/PPS units are absorbed. Example: a buffer
     * holding SPS, PPS and IDR yields a single IDR frame whose size is the SPS length plus the PPS
     * length plus the IDR length.
     */
    public boolean readFrame(H264Frame frame) {
        Nalu nalu = new Nalu();
        while (readNalu(nalu)) {
            if (nalu.type == NaluType.SPS || nalu.type == NaluType.PPS) {
                if (nalu.type == NaluType.SPS) {
                    mSps = dupBytes(nalu.buf, nalu.offset, nalu.size);
                    parseSps();
                } else if (nalu.type == NaluType.PPS) {
                    mPps = dupBytes(nalu.buf, nalu.offset, nalu.size);
                }
                // The data is rebuilt on every SPS or PPS, so a new parameter set replaces the old
                // one once both exist.
                if (mSps != null && mPps != null) {
                    byte[] csd = new byte[mSps.length + mPps.length];
                    System.arraycopy(mSps, 0, csd, 0, mSps.length);
                    System.arraycopy(mPps, 0, csd, mSps.length, mPps.length);
                    mCsd = csd;
                }
            } else if (nalu.type == NaluType.CODED_IDR_SLICE) {
                // With CSD, a fresh array is built and typed IDR; without it, the frame points
                // into the caller's buffer and is typed IFrame.
                if (mCsd != null) {
                    byte[] data = new byte[mCsd.length + nalu.size];
                    System.arraycopy(mCsd, 0, data, 0, mCsd.length);
                    System.arraycopy(nalu.buf, nalu.offset, data, mCsd.length, nalu.size);
                    frame.data = data;
                    frame.offset = 0;
                    frame.size = data.length;
                    frame.type = FrameType.IDR;
                } else {
                    frame.data = nalu.buf;
                    frame.offset = nalu.offset;
                    frame.size = nalu.size;
                    frame.type = FrameType.IFrame;
                }
                return true;
            } else if (nalu.type != NaluType.DELIMITER && nalu.type != NaluType.SEI) {
                frame.data = nalu.buf;
                frame.offset = nalu.offset;
                frame.size = nalu.size;
                frame.type = FrameType.Other;
                return true;
            }
        }
        return false;
    }

    /**
     * Removes payloads with no start code or at most four bytes left. It warns only if no unit was
     * ever found in that payload, so leftover tails drop silently.
     */
    public boolean readNalu(Nalu nalu) {
        ListIterator<Payload> iter = mParseBufQueue.listIterator();
        NalPos nalPos = new NalPos();
        while (iter.hasNext()) {
            Payload payload = iter.next();
            if (!findNalUnit(payload.buf, payload.offset, payload.size, nalPos, true)) {
                if (!payload.oneNaluFound) {
                    Log.w(TAG, "payload is not NAL unit, dropped");
                }
                iter.remove();
                continue;
            }

            nalu.buf = payload.buf;
            nalu.offset = nalPos.start;
            nalu.size = nalPos.end - nalPos.start;
            nalu.type = naluType(payload.buf, nalPos.start);

            // Must run before offset is overwritten. Example: offset 0, size 100, unit ending at
            // 40 gives offset 40, size 60.
            payload.size = payload.offset + payload.size - nalPos.end;
            payload.offset = nalPos.end;
            payload.oneNaluFound = true;
            return true;
        }
        return false;
    }

    public void reset() {
        mParseBufQueue.clear();
        mSps = null;
        mPps = null;
        mCsd = null;
    }

    /**
     * Returns the first unit in the range. Its start is the start-code position and its end is
     * exclusive, at the next 00 00 01 or 00 00 00, or at the data end when tryGuessDataEnd is set.
     */
    private boolean findNalUnit(byte[] buf, int offset, int size, NalPos nalPos, boolean tryGuessDataEnd) {
        int end = offset + size;
        if (offset + 4 >= end) {
            return false;
        }
        // Stopping at i + 4 keeps the header byte at i + 3 or i + 4 inside the range for naluType.
        for (int i = offset; i + 4 < end; ++i) {
            if ((buf[i] == 0x00 && buf[i + 1] == 0x00 && buf[i + 2] == 0x01) ||
                    (buf[i] == 0x00 && buf[i + 1] == 0x00 && buf[i + 2] == 0x00 && buf[i + 3] == 0x01)) {
                nalPos.start = i;
                if (buf[i + 2] == 0x01) {
                    i += 3;
                } else {
                    i += 4;
                }
                NaluType naluType = naluType(buf, nalPos.start);
                if (naluType != NaluType.DELIMITER && naluType != NaluType.SEI && naluType != NaluType.SPS && naluType != NaluType.PPS) {
                    nalPos.end = end;
                }

                while (i + 2 < end) {
                    if ((buf[i] == 0x00 && buf[i + 1] == 0x00 && buf[i + 2] == 0x01) ||
                            (buf[i] == 0x00 && buf[i + 1] == 0x00 && buf[i + 2] == 0x00)) {
                        nalPos.end = i;
                        return true;
                    }
                    ++i;
                }

                if (!tryGuessDataEnd) {
                    return false;
                }

                // No following start code: the unit runs to the end of the data
                nalPos.end = end;
                return true;
            }
        }
        return false;
    }

    /**
     * A zero third byte means a four-byte start code, so the header sits at offset + 4; otherwise
     * it is at offset + 3. The low five bits are the H.264 nal_unit_type, for example 0x65 & 0x1F
     * = 5, an IDR slice.
     */
    private NaluType naluType(byte[] buf, int offset) {
        int type = 0;
        if (buf[offset + 2] == 0x00) {
            type = (buf[offset + 4] & 0x1F);
        } else {
            type = (buf[offset + 3] & 0x1F);
        }

        switch (type) {
            case 9:
                return NaluType.DELIMITER;
            case 6:
                return NaluType.SEI;
            case 7:
                return NaluType.SPS;
            case 8:
                return NaluType.PPS;
            case 1:
                return NaluType.CODED_NON_IDR_SLICE;
            case 5:
                return NaluType.CODED_IDR_SLICE;
            default:
                return NaluType.UNKNOWN;
        }
    }

    public void setSpsCallback(SPSCallback cb) {
        mSPSCallback = cb;
    }

    public enum FrameType {
        IDR,
        IFrame,
        Other,
    }

    public enum NaluType {
        UNKNOWN,
        SPS,
        PPS,
        SEI,
        DELIMITER,
        CODED_NON_IDR_SLICE,
        CODED_IDR_SLICE,
    }

    /**
     * A queued buffer window that shrinks as units are read; oneNaluFound records whether any unit
     * came from it.
     */
    public static class Payload {
        byte[] buf;
        int offset;
        int size;
        boolean oneNaluFound;
    }

    public static class Nalu {
        public byte[] buf;
        public int offset;
        public int size;
        public NaluType type;
    }

    /**
     * Data may be the caller's buffer or a new array; only offset..offset+size is the frame.
     */
    public static class H264Frame {
        public byte[] data;
        public int size;
        public int offset;
        public FrameType type;

        public boolean isIDR() {
            return type == FrameType.IDR;
        }
    }

    private static class NalPos {
        int start;
        int end;
    }

    public interface SPSCallback {
        void onSpsUpdate(int width, int height, int bitrate, float frameRate);
    }
}
