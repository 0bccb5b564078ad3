/*
 * Stand-in for the render engine's export callback: progress from 0 to 1, then the final state
 * (0 error, 1 cancelled, 2 done) with the error, if any.
 */
package com.melsatra.arvbmg.exporter;

public interface OneExportCallback {
    void onExportProgressNotify(double progress);

    void onExportStateNotify(int state, ExportError error);
}
