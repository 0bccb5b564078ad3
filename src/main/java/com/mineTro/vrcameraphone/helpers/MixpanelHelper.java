package com.mineTro.vrcameraphone.helpers;

import android.app.Application;

import com.mineTro.vrcameraphone.model.users.Profile;
import com.mineTro.vrcameraphone.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Product analytics in the role of Mixpanel: it keeps the identified profile and the timed events,
 * and logs the events with their properties. It sends nothing over the network.
 */
public class MixpanelHelper {
    private static MixpanelHelper instance;

    private String distinctId;
    private final Map<String, Long> eventStartTimes = new HashMap<>();

    public static synchronized MixpanelHelper getInstance(Application application) {
        if (instance == null) {
            instance = new MixpanelHelper();
        }
        return instance;
    }

    public void setProfile(Profile profile) {
        distinctId = profile == null ? null : profile.getObjectId();
        Log.d("Mixpanel identify %s", distinctId);
    }

    public void resetProfile() {
        distinctId = null;
        eventStartTimes.clear();
    }

    public void event(String eventName, JSONObject properties) {
        Log.d("Mixpanel event %s %s (user %s)", eventName, properties, distinctId);
    }

    /** Starts timing an event; callEventEnd adds the elapsed seconds as "$duration". */
    public void callEventStart(String eventName) {
        eventStartTimes.put(eventName, System.currentTimeMillis());
    }

    public void callEventEnd(String eventName, JSONObject properties) {
        Long start = eventStartTimes.remove(eventName);
        if (start != null) {
            try {
                properties.put("$duration", (System.currentTimeMillis() - start) / 1000.0);
            } catch (JSONException e) {
                Log.e(e, "Mixpanel duration");
            }
        }
        event(eventName, properties);
    }
}
