package com.mineTro.vrcameraphone.model;

/**
 * The params of the Unity scene's "gaEvent": an analytics event to send. A field the scene leaves out
 * stays empty (the analytics calls take no null).
 */
public class GoogleAnalyticsData {
    String category = "";
    String event = "";
    String labelType = "";
    String label = "";

    public String getCategory() {
        return category;
    }

    public String getEvent() {
        return event;
    }

    public String getLabelType() {
        return labelType;
    }

    public String getLabel() {
        return label;
    }
}
