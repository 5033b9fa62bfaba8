/*
 * Tracking modes: not tracking, or tracking while foregrounded or backgrounded.
 */
package com.dorvilor.analytics;

public enum AnalyticsManagerState {

    AR_ANALYTICS_MANAGER_STATE_NOT_TRACKING,
    AR_ANALYTICS_MANAGER_STATE_FOREGROUND,
    AR_ANALYTICS_MANAGER_STATE_BACKGROUND,
}
