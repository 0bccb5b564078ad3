package com.mineTro.vrcameraphone.model.firebase;

import java.util.HashMap;

/**
 * One marker of a tour as the server sends it (GET buildings/{id}?fields=markers). The app only
 * hands markers on to Unity, so every field is kept as it came.
 */
public class MarkersData extends HashMap<String, Object> {
}
