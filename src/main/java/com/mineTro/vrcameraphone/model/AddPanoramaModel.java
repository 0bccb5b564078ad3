/*
 * Serializable settings object that says how panoramas are to be added: a create-or-append mode, a
 * display source code, a start index, a limit, and string identifiers for a building and two
 * fragments. Callers store values through the setters and read them back through the getters. No
 * method checks or links the values, so any int is accepted for the mode and display fields.
 */
package com.mineTro.vrcameraphone.model;

import java.io.Serializable;

public class AddPanoramaModel implements Serializable {
    /**
     * ADD_ constants are the values meant for addType, which defaults to ADD_CREATE.
     */
    static public final int ADD_CREATE = 0x1;
    static public final int ADD_APPEND = 0x2;
    /**
     * DISPLAY_ constants run from 1 to 5 and are meant for displayType. DISPLAY_GALLERY and
     * ADD_CREATE share the value 0x1, so the number alone does not tell which group it came from.
     */
    static public final int DISPLAY_GALLERY = 0x1;
    static public final int DISPLAY_CAMERA = 0x2;
    static public final int DISPLAY_THETA = 0x3;
    static public final int DISPLAY_PANONO = 0x4;
    static public final int DISPLAY_INSTA = 0x5;
    /**
     * The fields are package-private, so classes in this package can read and write them without
     * the setters.
     */
    int addType = ADD_CREATE;
    int displayType = DISPLAY_GALLERY;
    int startIndex = 0;
    int panoLimit = 0;
    String buildingId;
    String fromFragment;
    String finishToFragment;

    public int getAddType() {
        return addType;
    }

    public void setAddType(int addType) {
        this.addType = addType;
    }

    public int getDisplayType() {
        return displayType;
    }

    public void setDisplayType(int displayType) {
        this.displayType = displayType;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getPanoLimit() {
        return panoLimit;
    }

    public void setPanoLimit(int panoLimit) {
        this.panoLimit = panoLimit;
    }

    public String getBuildingId() {
        return buildingId;
    }

    public void setBuildingId(String buildingId) {
        this.buildingId = buildingId;
    }

    public String getFromFragment() {
        return fromFragment;
    }

    public void setFromFragment(String fromFragment) {
        this.fromFragment = fromFragment;
    }

    public String getFinishToFragment() {
        return finishToFragment;
    }

    public void setFinishToFragment(String finishToFragment) {
        this.finishToFragment = finishToFragment;
    }
}
