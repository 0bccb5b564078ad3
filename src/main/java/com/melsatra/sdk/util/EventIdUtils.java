/*
 * Hands out increasing int event ids across threads using an atomic counter, so the first call
 * returns 1.
 */
package com.melsatra.sdk.util;

import java.util.concurrent.atomic.AtomicInteger;

public class EventIdUtils {

    private static AtomicInteger sEventId = new AtomicInteger(0);

    /**
     * 自增获取新EventId
     */
    public static int getEventId() {
        return sEventId.incrementAndGet();
    }

}
