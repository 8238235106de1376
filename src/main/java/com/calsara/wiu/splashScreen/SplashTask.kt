/*
 * Chains startup steps. Each task's run() ends in complete(), which moves onto the UI thread,
 * reports to the listener and then starts the task linked after it. A chain is built by calling
 * link() on each later task with its predecessor, and the first task's run() starts it.
 */
package com.calsara.wiu.splashScreen

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * One step of the splash's startup. run() does the work and reports completion through the
 * listener exactly once, on the UI thread; a task linked after this one runs when it completes.
 * Tasks also receive the splash's activity and permission results.
 */
open class SplashTask(protected val activity: Activity, private val listener: Listener) {

    interface Listener {
        fun onTaskComplete(payload: Bundle)
    }

    private var next: SplashTask? = null
    private var completed = false

    /** The default task has nothing to do and completes at once. */
    open fun run() {
        complete()
    }

    /** Runs this task when [previous] completes. */
    fun link(previous: SplashTask) {
        // A task holds only one successor, so linking a second task to the same predecessor
        // replaces the first.
        previous.next = this
    }

    protected fun complete(payload: Bundle = Bundle()) {
        activity.runOnUiThread {
            // The guard makes a second complete() call, from a retry or from both callbacks, do
            // nothing.
            if (!completed) {
                completed = true
                if (!payload.containsKey(TASK_METADATA)) {
                    // When the caller has not set it, the payload is tagged with the task's class
                    // name.
                    payload.putString(TASK_METADATA, javaClass.simpleName)
                }
                listener.onTaskComplete(payload)
                // The listener hears the completion before the next task starts.
                next?.run()
            }
        }
    }

    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    open fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {}

    companion object {
        const val TASK_METADATA = "taskMetadata"
    }
}
