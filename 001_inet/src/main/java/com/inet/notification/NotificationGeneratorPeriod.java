package com.inet.notification;

import javax.annotation.Nullable;

/**
 * Interface assigned to the NotificationGenerator
 */
public interface NotificationGeneratorPeriod {

    /**
     * Gets the period key
     * 
     * @return the key of the current period
     */
    public @Nullable String getPeriodKey();

}
