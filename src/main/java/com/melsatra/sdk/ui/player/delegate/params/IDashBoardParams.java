/*
 * Supplies dashboard data: raw GPS bytes, whether dashboard data and a GPS list exist, clip
 * duration and first GPS timestamps. It also holds an on/off switch for each dashboard element
 * (track, distance, speed, direction, elevation, grade) and the unit system, each as a getter and
 * setter pair. A delegate can therefore both read and change this state, and the state stays with
 * the implementer.
 */
package com.melsatra.sdk.ui.player.delegate.params;

import com.melsatra.sdk.model.FileType;
import com.melsatra.sdk.ui.player.params.UnitSystem;
import com.melsatra.sdk.ui.player.params.ViewMode;
import com.melsatra.utils.data.GpsData;

import java.util.List;

public interface IDashBoardParams {
    byte[] loadGps();

    boolean containsDashBoardData();

    boolean hasGpsList();

    long getDurationInMs();

    long getFirstGpsTimeStamp();

    /**
     * Takes the GPS list to use and returns a single timestamp value taken from it.
     */
    long getFirstGpsTimeStampFormatted(List<GpsData> dataList);

    boolean isDashBoardTrackOn();

    void setDashBoardTrackOn(boolean isOn);

    boolean isDashBoardDistanceOn();

    void setDashBoardDistanceOn(boolean isOn);

    boolean isDashBoardSpeedOn();

    void setDashBoardSpeedOn(boolean isOn);

    boolean isDashBoardDirectionOn();

    void setDashBoardDirectionOn(boolean isOn);

    boolean isDashBoardElevationOn();

    void setDashBoardElevationOn(boolean isOn);

    boolean isDashBoardGradeOn();

    void setDashBoardGradeOn(boolean isOn);

    UnitSystem getDashBoardUnitSystem();

    void setDashBoardUnitSystem(UnitSystem unitSystem);

    ViewMode getViewMode();

    FileType getFileType();

}
