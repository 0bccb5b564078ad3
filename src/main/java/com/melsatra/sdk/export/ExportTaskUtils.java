/*
 * Computes the motion-blur number for an export from video parameters: when blur is enabled, the
 * fastest speed section decides it, else -1 signals blur off.
 */
package com.melsatra.sdk.export;

import com.melsatra.sdk.log.Logger;
import com.melsatra.sdk.ui.player.params.SpeedSection;
import com.melsatra.sdk.ui.player.video.IVideoParams;

import java.util.List;

public class ExportTaskUtils {

    private static final Logger sLogger = Logger.getLogger(ExportTaskUtils.class);

    public static int getMotionBlurNum(IVideoParams filterOptionsParams) {
        if (filterOptionsParams.isMotionBlur()) {
            List<SpeedSection> speedSectionList = filterOptionsParams.getSpeedSectionList();
            // Starts at 0, so an empty section list falls through to -1.
            float maxSpeed = 0;
            for (int i = 0; i < speedSectionList.size(); i++) {
                maxSpeed = Math.max(maxSpeed, speedSectionList.get(i).getSpeed());
            }
            // Motion blur only applies when some section plays at 2x or faster
            if (maxSpeed >= 2) {
                // Casting truncates: a top speed of 2.7 gives 2, 4.0 gives 4.
                int mb = (int) maxSpeed;
                sLogger.d("export motion blur num is: " + mb);
                return mb;
            }
        }
        sLogger.d("export motion blur num is off");
        return -1;
    }

}
