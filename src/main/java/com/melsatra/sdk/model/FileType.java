package com.melsatra.sdk.model;

/**
 * @hide
 */
public enum FileType {

    /**
     * 未全景
     */
    UNPANORAMA,

    /**
     * VR180全景
     */
    VR180,

    /**
     * VR360全景
     */
    VR360,

    /**
     * 子弹时间
     */
    BULLET_TIME,

    /**
     * 鱼眼
     */
    FISH_EYE

}
