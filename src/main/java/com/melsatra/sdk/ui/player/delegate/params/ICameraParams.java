/*
 * Supplies the view mode and file type for camera handling.
 */
package com.melsatra.sdk.ui.player.delegate.params;

import com.melsatra.sdk.model.FileType;
import com.melsatra.sdk.ui.player.params.ViewMode;

public interface ICameraParams {
    ViewMode getViewMode();

    FileType getFileType();
}
