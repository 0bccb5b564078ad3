/*
 * Full record for one panorama: identity and name, URL variants and a cubemap file path, placement
 * (3D rotation, 2D position, floorplan rotation, heading degrees), flags for 720, top logo,
 * cubemap readiness and offline use, three time stamps and geo coordinates. The constructor
 * presets markers, rotation, position, floorplan rotation and three flags, so these are non-null
 * on a new object, while index, isOffline and every string stay null. Access goes through plain
 * getters and setters with no checks or derived values, apart from direct package access to three
 * package-private fields.
 */
package com.mineTro.vrcameraphone.model.firebase;

import java.util.HashMap;
import java.util.Map;

public class PanoramasData {
    private String name;
    private String objectId;
    /**
     * This map is a separate instance from Panoramas.Markers, even though both map strings to
     * strings.
     */
    private Map<String,String> Markers;
    private ThreeDimensionCoordinate panoramaRotation;
    private TwoDimensionCoordinate position ;
    /**
     * A boxed Float here, while PanoramasParameters holds an Integer floor plan rotation, so
     * copying between the two needs an explicit conversion.
     */
    private Float floorplanRotation ;

    /**
     * Boolean wrappers allow null. isOffline has no default, so getIsOffline can return null, and
     * unboxing that into a boolean throws NullPointerException.
     */
    private Boolean isTopLogo;
    private Boolean is720;
    private Integer index;
    private String rawUrl;
    private String adjustedRawUrl;

    private String desktopUrl;
    private String category;
    private Boolean cubemapReady;
    /**
     * The three time stamps are primitive longs that start at 0, so an unset stamp reads as 0. The
     * code gives no unit for them.
     */
    private long createdAt;
    private long updatedAt;
    private long deletedAt;
    private String cubemapFilePath;
    private Boolean isOffline;

    /**
     * geoLatitude, geoLongitude and poseHeadingDegrees are package-private primitives starting at
     * 0, so classes in the same package can change them without the setters.
     */
    double geoLatitude;
    double geoLongitude;
    private String mobileUrl;
    private String stereoUrl;
    private String thumbnail;

    /**
     * An int heading, so a caller that casts a fractional value such as 90.7 stores 90.
     */
    int poseHeadingDegrees;
    /**
     * Markers, panoramaRotation and position get fresh objects per instance, so two records never
     * share them unless a setter passes the same object to both. floorplanRotation starts at 0f,
     * is720 at true, and cubemapReady and isTopLogo at false.
     */
    public PanoramasData(){
        Markers = new HashMap<String,String>();
        panoramaRotation = new ThreeDimensionCoordinate();
        floorplanRotation =0f;
        position = new TwoDimensionCoordinate();
        is720 = true;
        cubemapReady=false;
        isTopLogo=false;
    }

    public Map<String, String> getMarkers() {
        return Markers;
    }

    public void setMarkers(Map<String, String> markers) {
        Markers = markers;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public long getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(long deletedAt) {
        this.deletedAt = deletedAt;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Float getFloorplanRotation() {
        return floorplanRotation;
    }

    public void setFloorplanRotation(Float floorplanRotation) {
        this.floorplanRotation = floorplanRotation;
    }

    /**
     * The top-logo and offline accessors are named getIsTopLogo/setIsTopLogo and
     * getIsOffline/setIsOffline, with the Is kept in the name.
     */
    public Boolean getIsTopLogo() {
        return isTopLogo;
    }

    public void setIsTopLogo(Boolean topLogo) {
        isTopLogo = topLogo;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public Boolean getCubemapReady() {
        return cubemapReady;
    }

    public void setCubemapReady(Boolean cubemapReady) {
        this.cubemapReady = cubemapReady;
    }

    public String getDesktopUrl() {
        return desktopUrl;
    }

    public void setDesktopUrl(String desktopUrl) {
        this.desktopUrl = desktopUrl;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public Boolean getIs720() {
        return is720;
    }

    public void setIs720(Boolean is720) {
        this.is720 = is720;
    }

    public String getMobileUrl() {
        return mobileUrl;
    }

    public void setMobileUrl(String mobileUrl) {
        this.mobileUrl = mobileUrl;
    }

    public ThreeDimensionCoordinate getPanoramaRotation() {
        return panoramaRotation;
    }

    public void setPanoramaRotation(ThreeDimensionCoordinate panoramaRotation) {
        this.panoramaRotation = panoramaRotation;
    }

    public TwoDimensionCoordinate getPosition() {
        return position;
    }

    public void setPosition(TwoDimensionCoordinate position) {
        this.position = position;
    }

    public String getRawUrl() {
        return rawUrl;
    }

    public void setRawUrl(String rawUrl) {
        this.rawUrl = rawUrl;
    }

    public String getStereoUrl() {
        return stereoUrl;
    }

    public void setStereoUrl(String stereoUrl) {
        this.stereoUrl = stereoUrl;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getCubemapFilePath() {
        return cubemapFilePath;
    }

    public void setCubemapFilePath(String cubemapFilePath) {
        this.cubemapFilePath = cubemapFilePath;
    }

    public Boolean getIsOffline() {
        return isOffline;
    }

    public void setIsOffline(Boolean offline) {
        isOffline = offline;
    }

    public double getGeoLatitude() {
        return geoLatitude;
    }

    public void setGeoLatitude(double geoLatitude) {
        this.geoLatitude = geoLatitude;
    }

    public double getGeoLongitude() {
        return geoLongitude;
    }

    public void setGeoLongitude(double geoLongitude) {
        this.geoLongitude = geoLongitude;
    }

    public int getPoseHeadingDegrees() {
        return poseHeadingDegrees;
    }

    public void setPoseHeadingDegrees(int poseHeadingDegrees) {
        this.poseHeadingDegrees = poseHeadingDegrees;
    }

    public String getAdjustedRawUrl() {
        return adjustedRawUrl;
    }

    public void setAdjustedRawUrl(String adjustedRawUrl) {
        this.adjustedRawUrl = adjustedRawUrl;
    }
}
