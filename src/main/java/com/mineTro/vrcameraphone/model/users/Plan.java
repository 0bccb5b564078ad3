/*
 * Describes one plan: nested custom, coupon and device settings, text fields for category,
 * description and title, an object id, and two limits on panoramas and buildings. Getters and
 * setters pass values through unchanged.
 */
package com.mineTro.vrcameraphone.model.users;

public class Plan {
    /**
     * The nested settings are not created here, so each of their getters returns null until its
     * setter is called.
     */
    CustomSetting customSetting;
    Coupon coupon;
    DeviceSetting deviceSetting;

    String category;
    String description;
    String title;
    String objectId;
    /**
     * These limits are boxed Longs and can be null. Unboxing an unset limit, for example when
     * comparing it with a long, throws NullPointerException.
     */
    Long MAX_PANO;
    Long MAX_BUILDING;

    public DeviceSetting getDeviceSetting() {
        return deviceSetting;
    }

    public void setDeviceSetting(DeviceSetting deviceSetting) {
        this.deviceSetting = deviceSetting;
    }

    public CustomSetting getCustomSetting() {
        return customSetting;
    }

    public void setCustomSetting(CustomSetting customSetting) {
        this.customSetting = customSetting;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public Coupon getCoupon() {
        return coupon;
    }

    public void setCoupon(Coupon coupon) {
        this.coupon = coupon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getMAX_BUILDING() {
        return MAX_BUILDING;
    }

    public void setMAX_BUILDING(Long MAX_BUILDING) {
        this.MAX_BUILDING = MAX_BUILDING;
    }

    public Long getMAX_PANO() {
        return MAX_PANO;
    }

    public void setMAX_PANO(Long MAX_PANO) {
        this.MAX_PANO = MAX_PANO;
    }

}
