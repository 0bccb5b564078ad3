/*
 * Stand-in for the engine's previewer options: numbered switches.
 */
package com.melsatra.graphicpath.insmedia.previewer2;

import java.util.HashMap;
import java.util.Map;

public class Options {
    private final Map<Integer, Boolean> mBools = new HashMap<>();

    public void setBool(int key, boolean value) {
        mBools.put(key, value);
    }
}
