package com.melsatra.sdk.ui.player.utils;

import com.melsatra.arvbmg.previewer.ClipRenderInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilterInfoUtils {

    /**
     * The filters in order, then the extra one (the watermark) if it is not null.
     */
    public static ClipRenderInfo.FilterInfo[] mergeFilterInfos(ClipRenderInfo.FilterInfo[] filterInfos, ClipRenderInfo.FilterInfo extra) {
        List<ClipRenderInfo.FilterInfo> list = new ArrayList<>(Arrays.asList(filterInfos));
        list.add(extra);
        return getFilterInfos(list.toArray(new ClipRenderInfo.FilterInfo[0]));
    }

    /**
     * The given filters in order, nulls left out.
     */
    public static ClipRenderInfo.FilterInfo[] getFilterInfos(ClipRenderInfo.FilterInfo... filterInfos) {
        List<ClipRenderInfo.FilterInfo> list = new ArrayList<>();
        for (ClipRenderInfo.FilterInfo filterInfo : filterInfos) {
            if (filterInfo != null) {
                list.add(filterInfo);
            }
        }
        return list.toArray(new ClipRenderInfo.FilterInfo[0]);
    }
}
