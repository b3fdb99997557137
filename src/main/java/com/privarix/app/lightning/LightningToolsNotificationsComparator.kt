/*
 * Sorts status bar notifications by postTime, largest first.
 */
package com.privarix.app.lightning

import android.service.notification.StatusBarNotification

import java.util.Comparator

import kotlin.comparisons.compareValues

/** Newest notification first. */
class LightningToolsNotificationsComparator : Comparator<StatusBarNotification> {
    override fun compare(a: StatusBarNotification, b: StatusBarNotification): Int {
        // The arguments are swapped, so a postTime of 200 against 100 returns a negative result
        // and 200 sorts first.
        return compareValues(b.postTime, a.postTime)
    }
}
