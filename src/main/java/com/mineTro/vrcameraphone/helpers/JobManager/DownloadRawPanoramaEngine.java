package com.mineTro.vrcameraphone.helpers.JobManager;

import com.mineTro.vrcameraphone.applications.BaseApplication;
import com.mineTro.vrcameraphone.helpers.DownloadHelper;
import com.mineTro.vrcameraphone.model.firebase.BuildingsData;
import com.mineTro.vrcameraphone.model.firebase.PanoramasData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloads a building's raw panoramas into appFolderPath/buildingId/HighQuality and waits for
 * the end. Run it off the main thread: the downloads report on the main thread.
 */
public class DownloadRawPanoramaEngine {
    private final String appFolderPath;
    private final BuildingsData building;
    private final List<PanoramasData> panoramas;

    public DownloadRawPanoramaEngine(String appFolderPath, BuildingsData building, List<PanoramasData> panoramas) {
        this.appFolderPath = appFolderPath;
        this.building = building;
        this.panoramas = panoramas;
    }

    /** "result" ("true" or "false") and "content" (a message). */
    public Map<String, String> sync() {
        try {
            return new DownloadHelper(BaseApplication.getAppContext()).downloadRawPhoto(appFolderPath, building, panoramas);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Map<String, String> result = new HashMap<>();
            result.put("result", "false");
            result.put("content", e.toString());
            return result;
        }
    }
}
