package com.welletor.dmd_lib;

/** Receives the result of DMD_Capture2.autoFocus. */
public interface AutoFocusCallback2 {
    void onAutoFocus(boolean success);
}
