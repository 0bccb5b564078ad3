package com.mineTro.vrcameraphone.model;

/**
 * One panorama of the user's Panono cloud account, as the import grid shows and picks it.
 */
public class PanonoPhotoItem {
    private final String id;
    private final String title;
    private final String description;
    /** The creation time "YYYY-MM-DDThh:mm:ss..." until the grid keeps only its date. */
    private String captureDate;
    private String thumbnailUrl;
    /** The full-size equirectangular image, known once the panorama's details are fetched. */
    private String equirectangularUrl;
    private String category;
    private int headerId;
    private boolean bCheck;

    public PanonoPhotoItem(String id, String title, String description, String createdAt) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.captureDate = createdAt;
    }

    public String getId() {
        return id;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getEquirectangularUrl() {
        return equirectangularUrl;
    }

    public void setEquirectangularUrl(String equirectangularUrl) {
        this.equirectangularUrl = equirectangularUrl;
    }

    public String getCaptureDate() {
        return captureDate;
    }

    public void setCaptureDate(String captureDate) {
        this.captureDate = captureDate;
    }

    public void setCategory(String category) {
        this.category = category;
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

    /** Every Panono item is a photo (the grid has no header rows). */
    public boolean isPhoto() {
        return true;
    }
}
