/*
 * Supplies what free capture needs: a readable and replaceable record list, the current view mode
 * with its setter and the supported modes, flags for whether record and view-mode data exist, and
 * media details. These details are file type, anti-shake mode, trim bounds and speed factor.
 */
package com.melsatra.sdk.ui.player.delegate.params;

import com.melsatra.sdk.model.FileType;
import com.melsatra.sdk.model.antishake.AntiShakeMode;
import com.melsatra.sdk.ui.player.params.Record;
import com.melsatra.sdk.ui.player.params.ViewMode;

import java.util.List;

public interface IFreeCaptureParams {
    boolean containsRecordListData();

    List<Record> getRecordList();

    void setRecordList(List<Record> recordList);

    ViewMode getViewMode();

    void setViewMode(ViewMode viewMode);

    boolean containsViewModeData();

    List<ViewMode> getSupportViewModeList();

    boolean isInstaMedia();

    FileType getFileType();

    AntiShakeMode getAntiShakeMode();

    long getTrimStart();

    long getTrimEnd();

    float getSpeedFactor();
}
