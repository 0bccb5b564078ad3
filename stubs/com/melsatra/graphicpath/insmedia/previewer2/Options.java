/*
 * Stand-in for the engine's previewer options: numbered switches.
 */
package com.melsatra.graphicpath.insmedia.previewer2;

public class Options {

    public void setBool(int key, boolean value) {
    }
}
