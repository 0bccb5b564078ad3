package com.melsatra.onestreamtarget;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name = 0x7f0f0058;

        private string() {
        }
    }
}
