package com.melsatra.utils.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * One exposure (AAA) sample of a video. A file's AAA data is a run of 12-byte little-endian
 * records: timestamp (ms, long) and ISO (int).
 */
public class AAAData {

    private final long mTimestamp;
    private final int mISOValue;

    public AAAData(long timestamp, int isoValue) {
        mTimestamp = timestamp;
        mISOValue = isoValue;
    }

    public static List<AAAData> getAAADataList(byte[] data) {
        List<AAAData> list = new ArrayList<>();
        if (data != null) {
            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            while (buffer.remaining() >= 12) {
                list.add(new AAAData(buffer.getLong(), buffer.getInt()));
            }
        }
        return list;
    }

    public int getISOValue() {
        return mISOValue;
    }
}
