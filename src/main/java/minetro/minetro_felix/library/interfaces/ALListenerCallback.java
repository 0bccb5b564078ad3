package minetro.minetro_felix.library.interfaces;

/** The host's listener that the bridge keeps for its activities; the bridge calls none of its members. */
public interface ALListenerCallback {
}
