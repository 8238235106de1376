package com.calsara.wiu.pushNotifications

import com.calsara.wiu.RedApplication

/** Keeps the public ids of the push messages received, in the default preferences, and logs each. */
class PublicIdTracker {
    companion object TrackerRecorder {
        private const val KEY = "push_public_ids"

        fun record(publicId: String) {
            val preferences = RedApplication.getDefaultPreferences()
            val ids = preferences.getStringSet(KEY, emptySet())!!.toMutableSet()
            ids.add(publicId)
            preferences.edit().putStringSet(KEY, ids).apply()
            RedApplication.logEvent("push_received", mapOf("public_id" to publicId))
        }
    }
}
