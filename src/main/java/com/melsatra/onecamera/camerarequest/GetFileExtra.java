package com.melsatra.onecamera.camerarequest;

/**
 * extra_type: 1 extra metadata, 2 thumbnail, 3 gyro data, 4 exposure times, 5 thumbnail ext,
 * 6 timelapse timestamps, 7 gps.
 */
public class GetFileExtra {
    public String uri;
    public int extra_type;
    public GyroOptionIndexRange mGyroOptionIndexRange;
    public GyroOptionTimeRange mGyroOptionTimeRange;
}
