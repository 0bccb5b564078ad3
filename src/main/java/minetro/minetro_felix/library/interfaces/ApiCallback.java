package minetro.minetro_felix.library.interfaces;

/** Receives the actions the bridge hands to the host app, with a description. */
public interface ApiCallback {
    void RNActionCallback(String action, String message);
}
