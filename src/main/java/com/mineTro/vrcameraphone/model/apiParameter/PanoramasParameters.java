/*
 * Parameter object for one panorama, carrying names, several URL variants, an index, placement
 * data (2D position, 3D rotation, floorplan rotation, compass degree) and geo coordinates. Fields
 * marked @Expose are the only ones Gson reads or writes when it is built with
 * excludeFieldsWithoutExposeAnnotation; the flag and placement fields lack the annotation and are
 * then skipped. The two constructors decide which defaults are preset before the setters fill the
 * rest.
 */
package com.mineTro.vrcameraphone.model.apiParameter;

import com.google.gson.annotations.Expose;
import com.mineTro.vrcameraphone.model.firebase.ThreeDimensionCoordinate;
import com.mineTro.vrcameraphone.model.firebase.TwoDimensionCoordinate;

public class PanoramasParameters {
    @Expose
    private String name;
    @Expose
    private String category;
    @Expose
    private String objectId;
    @Expose
    private String thumbnail;
    @Expose
    private String desktopUrl;
    @Expose
    private String stereoUrl;
    @Expose
    private String mobileUrl;
    @Expose
    private String rawUrl;
    @Expose
    private String adjustedRawUrl;
    @Expose
    private Integer index;

    /**
     * These accessors read and write isTopLogo, declared below. It is a Boolean, so it stays null
     * when the boolean constructor is called with true.
     */
    public Boolean getTopLogo() {
        return isTopLogo;
    }

    public void setTopLogo(Boolean topLogo) {
        isTopLogo = topLogo;
    }

    private Boolean isTopLogo ;
    private Boolean is720;
    private TwoDimensionCoordinate position ;
    /**
     * The "LHS" initializer runs before either constructor body, so every instance starts with
     * this value.
     */
    private String coordinate = "LHS";
    private Integer floorplanRotation;
    private ThreeDimensionCoordinate panoramaRotation;
    /**
     * compassDegree and the two geo fields are primitives, so an unset value reads as 0 rather
     * than null.
     */
    private float compassDegree;
    private double geo_latitude;
    private double geo_longitude;

    /**
     * Presets is720 true, index 0, no top logo, new default coordinate objects, floorplan rotation
     * 0 and an empty rawUrl. After this, these getters return non-null values until a setter
     * stores null.
     */
    public PanoramasParameters(){
        is720 = true;
        index = 0;
        isTopLogo = false;
        position = new TwoDimensionCoordinate();
        panoramaRotation = new ThreeDimensionCoordinate();
        floorplanRotation = 0;
        rawUrl = "";

    }
    /**
     * With isAddToProject false this does the same as the no-arg constructor. With true, every
     * preset field stays null, including the exposed index and rawUrl, which Gson then omits from
     * its output unless serializeNulls is enabled.
     */
    public PanoramasParameters(boolean isAddToProject){
        if(!isAddToProject) {
            is720 = true;
            index = 0;
            isTopLogo = false;
            position = new TwoDimensionCoordinate();
            panoramaRotation = new ThreeDimensionCoordinate();
            floorplanRotation = 0;
            rawUrl = "";
        }
    }

    public double getGeo_longitude() {
        return geo_longitude;
    }

    public void setGeo_longitude(double geo_longitude) {
        this.geo_longitude = geo_longitude;
    }

    public double getGeo_latitude() {
        return geo_latitude;
    }

    public void setGeo_latitude(double geo_latitude) {
        this.geo_latitude = geo_latitude;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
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

    public TwoDimensionCoordinate getPosition() {
        return position;
    }

    public void setPosition(TwoDimensionCoordinate position) {
        this.position = position;
    }

    public float getCompassDegree() {
        return compassDegree;
    }

    public void setCompassDegree(float compassDegree) {
        this.compassDegree = compassDegree;
    }

    public String getAdjustedRawUrl() {
        return adjustedRawUrl;
    }

    public void setAdjustedRawUrl(String adjustedRawUrl) {
        this.adjustedRawUrl = adjustedRawUrl;
    }
}
