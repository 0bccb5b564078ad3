package com.mineTro.vrcameraphone.model.unityJsonModel;

/**
 * An event the Unity scene sends to the native side: {"action": ..., "params": ...}, where the type
 * of params depends on the action.
 */
public class UnityEventModel<T> {
    String action;
    T params;

    public String getAction() {
        return action;
    }

    public T getParams() {
        return params;
    }
}
