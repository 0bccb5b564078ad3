/*
 * Supplies the record list, a flag for whether record data exists, and the file type for pivot
 * point handling.
 */
package com.melsatra.sdk.ui.player.delegate.params;

import com.melsatra.sdk.model.FileType;
import com.melsatra.sdk.ui.player.params.Record;

import java.util.List;

public interface IPivotPointParams {
    boolean containsRecordListData();

    List<Record> getRecordList();

    FileType getFileType();
}
