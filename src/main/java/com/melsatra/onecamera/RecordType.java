package com.melsatra.onecamera;

/**
 * How a recording without storage is made: ReEncoded renders the preview again on the phone.
 */
public enum RecordType {
    ReEncoded
}
