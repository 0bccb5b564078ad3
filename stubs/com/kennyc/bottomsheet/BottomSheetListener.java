// Stand-in for the com.kennyc:bottomsheet library (not served by Maven Central): the listener of BottomSheet.
package com.kennyc.bottomsheet;

import android.view.MenuItem;

public interface BottomSheetListener {
    void onSheetShown();

    void onSheetItemSelected(MenuItem item);

    /**
     * @param which the position of the picked item, or -1 when the sheet was closed without a pick
     */
    void onSheetDismissed(int which);
}
