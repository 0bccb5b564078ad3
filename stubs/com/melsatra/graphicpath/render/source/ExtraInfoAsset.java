/*
 * Stand-in for the render engine's detached copy of a file's extra info.
 */
package com.melsatra.graphicpath.render.source;

import java.util.Properties;

public class ExtraInfoAsset {
    private final Properties mExtraInfo;

    public ExtraInfoAsset(Properties extraInfo) {
        mExtraInfo = extraInfo;
    }

}
