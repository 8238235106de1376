package com.calsara.wiu.splashScreen

import android.app.Activity

/**
 * Adds no work; the inherited run() completes at once.
 */
class ThirdStartupTask(activity: Activity, listener: SplashTask.Listener) : SplashTask(activity, listener)
