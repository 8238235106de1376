/*
 * Sends a push_received event carrying the message's public_id through RedApplication.logEvent.
 * The companion's record is the only entry point.
 */
package com.calsara.wiu.pushNotifications

import com.calsara.wiu.RedApplication

/** Logs the public id of each push message received. */
class PublicIdTracker {
    companion object TrackerRecorder {
        fun record(publicId: String) {
            RedApplication.logEvent("push_received", mapOf("public_id" to publicId))
        }
    }
}
