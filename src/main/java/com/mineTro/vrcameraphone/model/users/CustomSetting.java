/*
 * Holds the feature settings of a plan: two numeric limits, on live tours and on panoramas per
 * live tour, and on-off flags for features such as branding, maps, comments, groups, street view
 * and filtering. Each field has a plain getter and setter with no validation. Primitive fields
 * default to zero or false, so an object missing a value reads as a limit of zero and the feature
 * turned off.
 */
package com.mineTro.vrcameraphone.model.users;

public class CustomSetting {
    /**
     * These ints have no range check, so negative or oversized values are stored as given.
     */
    int liveToursNumber;
    int panoramasNumberPerLiveTour;
    /**
     * These flags are primitive booleans, so unlike a boxed Boolean they cannot tell an unset
     * value apart from false.
     */
    boolean addAgent;
    boolean showPromotionHeader;
    boolean customBranding;
    boolean copyLiveTourReceive;
    boolean copyLiveTourSend;
    boolean themePicker;
    boolean googleMap;
    boolean customMarkerIcon;
    boolean commentManage;
    boolean group;
    boolean inAppEdit;
    boolean streetView;
    boolean useFilter;


    public int getLiveToursNumber() {
        return liveToursNumber;
    }

    /**
     * The setters accept any value and do not relate the two limits to each other.
     * panoramasNumberPerLiveTour is never checked against liveToursNumber.
     */
    public void setLiveToursNumber(int liveToursNumber) {
        this.liveToursNumber = liveToursNumber;
    }

    public int getPanoramasNumberPerLiveTour() {
        return panoramasNumberPerLiveTour;
    }

    public void setPanoramasNumberPerLiveTour(int panoramasNumberPerLiveTour) {
        this.panoramasNumberPerLiveTour = panoramasNumberPerLiveTour;
    }

    public boolean isAddAgent() {
        return addAgent;
    }

    public void setAddAgent(boolean addAgent) {
        this.addAgent = addAgent;
    }

    public boolean isShowPromotionHeader() {
        return showPromotionHeader;
    }

    public void setShowPromotionHeader(boolean showPromotionHeader) {
        this.showPromotionHeader = showPromotionHeader;
    }

    public boolean isCustomBranding() {
        return customBranding;
    }

    public void setCustomBranding(boolean customBranding) {
        this.customBranding = customBranding;
    }

    public boolean isCopyLiveTourReceive() {
        return copyLiveTourReceive;
    }

    public void setCopyLiveTourReceive(boolean copyLiveTourReceive) {
        this.copyLiveTourReceive = copyLiveTourReceive;
    }

    public boolean isCopyLiveTourSend() {
        return copyLiveTourSend;
    }

    public void setCopyLiveTourSend(boolean copyLiveTourSend) {
        this.copyLiveTourSend = copyLiveTourSend;
    }

    public boolean isThemePicker() {
        return themePicker;
    }

    public void setThemePicker(boolean themePicker) {
        this.themePicker = themePicker;
    }

    public boolean isGoogleMap() {
        return googleMap;
    }

    public void setGoogleMap(boolean googleMap) {
        this.googleMap = googleMap;
    }

    public boolean isCustomMarkerIcon() {
        return customMarkerIcon;
    }

    public void setCustomMarkerIcon(boolean customMarkerIcon) {
        this.customMarkerIcon = customMarkerIcon;
    }

    public boolean isCommentManage() {
        return commentManage;
    }

    public void setCommentManage(boolean commentManage) {
        this.commentManage = commentManage;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public boolean isInAppEdit() {
        return inAppEdit;
    }

    public void setInAppEdit(boolean inAppEdit) {
        this.inAppEdit = inAppEdit;
    }

    public boolean isStreetView() {
        return streetView;
    }

    public void setStreetView(boolean streetView) {
        this.streetView = streetView;
    }

    public boolean isUseFilter() {
        return useFilter;
    }

    public void setUseFilter(boolean useFilter) {
        this.useFilter = useFilter;
    }
}
