package minetro.minetro_felix.library.interfaces;

/** Receives the events the Unity scene sends to the native side, as JSON. */
public interface UnityEventListener {
    void onEvent(String json);
}
