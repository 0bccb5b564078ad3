/*
 * Holds a native handle for one export clip, built from a render model, a start point in
 * milliseconds and an enabled flag.
 */
package com.melsatra.arvbmg.exporter;

import com.melsatra.graphicpath.render.rendermodel.RenderModel;
import com.melsatra.insbase.nativeref.NativeObjectRef;

/**
 * 编辑导出 Clip 信息。
 */
public class RenderExportClipInfo extends NativeObjectRef {

    public RenderExportClipInfo(RenderModel renderModel, int inPointMs, boolean enable) {
        this(createNativeWrap(renderModel, inPointMs, enable));
    }

    /**
     * Lets subclasses wrap a native handle that already exists.
     */
    protected RenderExportClipInfo(long nativeRef) {
        super(nativeRef, "RenderExportClipInfo");
    }

    private static native long createNativeWrap(RenderModel renderModel, int inPointMs, boolean enable);
}
