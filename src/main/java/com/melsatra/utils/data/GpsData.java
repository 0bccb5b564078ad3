package com.melsatra.utils.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * One GPS sample of a shot. A file's GPS data is a run of 40-byte little-endian records:
 * timestamp (ms, long), latitude, longitude (degrees, double), altitude (m, double), speed (m/s,
 * float) and track (degrees from north, float).
 */
public class GpsData {

    public static final int RECORD_SIZE = 40;

    public final long timestamp;
    public final double latitude;
    public final double longitude;
    public final double altitude;
    public final float speed;
    public final float track;

    public GpsData(long timestamp, double latitude, double longitude, double altitude, float speed, float track) {
        this.timestamp = timestamp;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.speed = speed;
        this.track = track;
    }

    /**
     * The samples of raw GPS data with start <= timestamp <= end, in file order; an empty list
     * for null data.
     */
    public static List<GpsData> getGpsDataListFormatted(byte[] data, long start, long end) {
        List<GpsData> list = new ArrayList<>();
        if (data == null) {
            return list;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() >= RECORD_SIZE) {
            GpsData gps = new GpsData(buffer.getLong(), buffer.getDouble(), buffer.getDouble(), buffer.getDouble(), buffer.getFloat(), buffer.getFloat());
            if (gps.timestamp >= start && gps.timestamp <= end) {
                list.add(gps);
            }
        }
        return list;
    }

    /**
     * Great-circle distance to another sample in metres.
     */
    public double distanceTo(GpsData other) {
        double lat1 = Math.toRadians(latitude), lat2 = Math.toRadians(other.latitude);
        double dLat = lat2 - lat1, dLon = Math.toRadians(other.longitude - longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(a)));
    }
}
