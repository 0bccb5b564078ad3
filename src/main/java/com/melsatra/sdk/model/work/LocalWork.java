package com.melsatra.sdk.model.work;

import java.util.Arrays;

/**
 * A work whose files are on this device.
 *
 * @hide
 */
public class LocalWork extends Work {

    public LocalWork(String[] urls) {
        super(urls, null);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof LocalWork && Arrays.equals(mUrls, ((LocalWork) obj).mUrls);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(mUrls);
    }

    /**
     * Writes the edited extra info into the first file.
     */
    @Override
    public void save(ISaveListener saveListener) {
        saveExtraInfo(saveListener);
    }
}
