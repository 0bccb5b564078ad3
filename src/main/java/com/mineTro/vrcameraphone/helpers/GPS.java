package com.mineTro.vrcameraphone.helpers;

/**
 * Converts between decimal degrees and the EXIF form of a GPS coordinate: three rationals,
 * degrees, minutes and seconds ("25/1,30/1,36000/1000"), with the hemisphere in a reference tag.
 */
public class GPS {

    /** The absolute value of a coordinate as EXIF rationals, e.g. -25.51 gives "25/1,30/1,36000/1000". */
    public static String convert(double coordinate) {
        double value = Math.abs(coordinate);
        int degrees = (int) value;
        value = (value - degrees) * 60;
        int minutes = (int) value;
        long milliSeconds = Math.round((value - minutes) * 60000);
        return degrees + "/1," + minutes + "/1," + milliSeconds + "/1000";
    }

    public static String latitudeRef(double latitude) {
        return latitude < 0 ? "S" : "N";
    }

    public static String longitudeRef(double longitude) {
        return longitude < 0 ? "W" : "E";
    }

    /** The EXIF rationals as unsigned decimal degrees; the reference tag gives the sign. */
    public static double convertToDegree(String stringDMS) {
        String[] dms = stringDMS.split(",", 3);
        return rational(dms[0]) + rational(dms[1]) / 60 + rational(dms[2]) / 3600;
    }

    private static double rational(String value) {
        String[] parts = value.trim().split("/");
        return Double.parseDouble(parts[0]) / (parts.length > 1 ? Double.parseDouble(parts[1]) : 1);
    }
}
