package com.mineTro.vrcameraphone.theta.network;

/**
 * One file on the camera as its file list tells it.
 */
public class ImageInfo {
    public static final String FILE_FORMAT_CODE_EXIF_JPEG = "image/jpeg";

    String fileId;
    String fileName;
    long fileSize;
    String captureDate;
    String fileFormat;

    /** The file's URL on the camera; it is also how the camera names the file in commands. */
    public String getFileId() {
        return fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    /** As the camera gives it, e.g. "2019:05:01 10:20:30+08:00". */
    public String getCaptureDate() {
        return captureDate;
    }

    /** FILE_FORMAT_CODE_EXIF_JPEG for a JPEG, else the file's extension. */
    public String getFileFormat() {
        return fileFormat;
    }
}
