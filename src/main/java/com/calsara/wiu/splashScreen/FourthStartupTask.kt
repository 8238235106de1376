/*
 * Splash step for the location permission. It completes at once when fine location is already
 * granted. Otherwise it requests fine and coarse location and waits for onRequestPermissionsResult
 * with its request code.
 */
package com.calsara.wiu.splashScreen

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/** Asks for the location permission when it is not granted; completes on any answer. */
class FourthStartupTask(activity: Activity, listener: SplashTask.Listener) : SplashTask(activity, listener) {
    override fun run() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            complete()
        } else {
            ActivityCompat.requestPermissions(activity,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), REQUEST_LOCATION)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == REQUEST_LOCATION) {
            // Completes whether the user granted or denied, since grantResults is not checked, so
            // startup never stops on this step.
            complete()
        }
    }

    companion object {
        const val REQUEST_LOCATION = 41
    }
}
