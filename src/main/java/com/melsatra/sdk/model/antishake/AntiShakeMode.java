package com.melsatra.sdk.model.antishake;

/**
 * 防抖模式
 *
 * @hide
 */
public enum AntiShakeMode {

    /**
     * 关闭防抖
     */
    NONE,

    /**
     * 标准防抖
     */
    DEFAULT,

    /**
     * 定向防抖
     */
    DIRECTIONAL,

    /**
     * 子弹时间模式
     */
    BULLET_TIME,

}
