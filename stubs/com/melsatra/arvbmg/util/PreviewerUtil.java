/*
 * Stand-in for the render engine's previewer helpers: the engine's source of a previewer source is
 * the same object here.
 */
package com.melsatra.arvbmg.util;

import com.melsatra.arvbmg.previewer.BMGPreviewerSource;

public class PreviewerUtil {
    public static BMGPreviewerSource getPreviewerSource(BMGPreviewerSource source) {
        return source;
    }
}
