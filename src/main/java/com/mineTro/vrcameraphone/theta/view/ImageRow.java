package com.mineTro.vrcameraphone.theta.view;

/**
 * One picture in a gallery grid: a file on a camera (fileId, thumbnail bytes) or on the phone
 * (fullFilePath), with the grid's date group (headerId) and selection state.
 */
public class ImageRow {
    private String fileId;
    private long fileSize;
    private String fileName;
    private String captureDate;
    private boolean isPhoto;
    private byte[] thumbnail;
    private String fullFilePath;
    private int headerId;
    private boolean bCheck;
    private boolean hdr;

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getCaptureDate() {
        return captureDate;
    }

    public void setCaptureDate(String captureDate) {
        this.captureDate = captureDate;
    }

    public boolean isPhoto() {
        return isPhoto;
    }

    public void setIsPhoto(boolean isPhoto) {
        this.isPhoto = isPhoto;
    }

    public byte[] getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(byte[] thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getFullFilePath() {
        return fullFilePath;
    }

    public void setFullFilePath(String fullFilePath) {
        this.fullFilePath = fullFilePath;
    }

    public int getHeaderId() {
        return headerId;
    }

    public void setHeaderId(int headerId) {
        this.headerId = headerId;
    }

    public boolean isbCheck() {
        return bCheck;
    }

    public void setbCheck(boolean bCheck) {
        this.bCheck = bCheck;
    }

    /** True for a picture merged from several exposures; no list source marks one yet. */
    public boolean isHdr() {
        return hdr;
    }
}
