package com.inet.notification;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

/**
 * A generator that starts in the future
 */
public interface TimedGenerator extends NotificationGeneratorPeriod {

    /**
     * The next future started and stop time
     *
     * @return the next times or null if there is no future and no running period
     */
    @Nullable
    Times getNextTimes();

    /**
     * @return time-time as period key
     */
    @Override
    default String getPeriodKey() {
        // An interface cannot hold instance state, so keys live in a shared map. This is null
        // until setTimedPeriodKey is called.
        return PeriodKeys.periodKeys.get(this);
    }

    /**
     * time-time as period key
     */
    default void setTimedPeriodKey(String key) {
        PeriodKeys.periodKeys.put(this, key);
    }

    class PeriodKeys
    {
        /**
         * Weak keys let generators that are no longer used be collected. The map is
         * synchronized.
         */
        private static final Map<TimedGenerator, String> periodKeys = Collections.synchronizedMap( new WeakHashMap<>() );
    }
}
