/*
 * Routes analytics events to a Firebase helper and a Mixpanel helper held in lateinit fields, so
 * init must run before any other call or the field access throws. The "ToAll" methods send each
 * event to Firebase under its category and name, and to Mixpanel as one joined name such as
 * "Rotator_Connect". Timed events keep a per-name seconds counter in TimerUtils for the Firebase
 * side and use the Mixpanel helper's own start and end calls. A start and its end must therefore
 * use the same category and name.
 */
package com.mineTro.vrcameraphone.utils

import android.app.Application
import android.text.TextUtils
import com.mineTro.vrcameraphone.helpers.FirebaseEventHelper
import com.mineTro.vrcameraphone.helpers.MixpanelHelper
import com.mineTro.vrcameraphone.model.users.Profile
import org.json.JSONObject

object AnalysisUtils {
    private lateinit var mixpanel: MixpanelHelper
    private lateinit var firebase: FirebaseEventHelper

    const val EVENT_ROTATOR_BLUETOOTH_DURATION = "RotatorBluetooth_Duration"
    const val EVENT_ROTATOR_BLUETOOTH_START_TIME = "RotatorBluetooth_StartTime"
    const val EVENT_ROTATOR_BLUETOOTH_END_TIME = "RotatorBluetooth_EndTime"

    @JvmStatic
    fun init(application: Application) {
        mixpanel = MixpanelHelper.getInstance(application)
        firebase = FirebaseEventHelper.getInstance(application)
    }

    @JvmStatic
    fun setProfile(profile: Profile) {
        mixpanel.setProfile(profile)
    }

    @JvmStatic
    fun resetProfile() {
        mixpanel.resetProfile()
    }

    fun sendEventToGA(category: String, eventName: String, labelType: String = "", label: String = "", userObjectId: String = "" ) {
        firebase.sendEvent(category, eventName, labelType, label, userObjectId)
    }

    fun sendEventToMixpanel(eventName: String, jsonObject: JSONObject = JSONObject()) {
        mixpanel.event(eventName, jsonObject)
    }

    @JvmStatic
    @JvmOverloads
    fun sendEventToAll(category: String, eventName: String, labelType: String = "", label: String = "", userObjectId: String = "" ) {
        sendEventToGA(category, eventName, labelType, label, userObjectId)

        // Mixpanel only gets the label as a property when both its type and value are given
        if (TextUtils.isEmpty(labelType) || TextUtils.isEmpty(label)) sendEventToMixpanel(category + "_" + eventName)
        else {
            val prop = JSONObject()
            prop.put(labelType, label)
            sendEventToMixpanel(category + "_" + eventName, prop)
        }
    }

    fun startTimeEventToGA(category: String, eventName: String): TimerUtils {
        // Starting again under the same key stops and replaces the running timer, so the count
        // restarts from zero.
        return TimerUtils.createTimer(category + "_" + eventName)
    }

    @JvmStatic
    fun endTimeEventToGA(category: String, eventName: String, labelType: String) {
        // The timer's second count becomes the label and the timer is removed; with no matching
        // start, whatTime yields 0, so the label is "0".
        sendEventToGA(category, eventName, labelType, TimerUtils.whatTime(category + "_" + eventName).toString() )
    }

    fun startTimeEventToMixpanel(eventName: String) {
        mixpanel.callEventStart(eventName)
    }

    @JvmStatic
    @JvmOverloads
    fun endTimeEventToMixpanel(eventName: String, jsonObject: JSONObject = JSONObject()) {
        mixpanel.callEventEnd(eventName, jsonObject)
    }

    @JvmStatic
    fun startTimeEventToAll(category: String, eventName: String) {
        startTimeEventToGA(category, eventName)
        // Mixpanel gets the joined name so that endTimeEventToAll can close the same event.
        startTimeEventToMixpanel(category + "_" + eventName)
    }

    @JvmStatic
    fun endTimeEventToAll(category: String, eventName: String, labelType: String) {
        endTimeEventToGA(category, eventName, labelType)
        endTimeEventToMixpanel(category + "_" + eventName)
    }

    @JvmStatic
    fun hasStartTime(category: String, eventName: String): Boolean {
        // Reflects only the TimerUtils timer, which stays until endTimeEventToGA or
        // endTimeEventToAll consumes it.
        return TimerUtils.hasTimer(category + "_" + eventName)
    }
}
