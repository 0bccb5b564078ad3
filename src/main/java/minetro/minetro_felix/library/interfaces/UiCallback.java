package minetro.minetro_felix.library.interfaces;

/** Told when the bridge wants the status bar shown or hidden. */
public interface UiCallback {
    void StatusBarCallBack(boolean show);
}
