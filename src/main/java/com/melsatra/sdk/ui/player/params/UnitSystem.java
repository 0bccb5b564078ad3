package com.melsatra.sdk.ui.player.params;

/**
 * Units the dashboard shows: metres and km/h, or feet and mph.
 */
public enum UnitSystem {
    METRIC,
    IMPERIAL
}
