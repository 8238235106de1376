/*
 * Declares nothing beyond its constructor, so it runs as SplashTask does.
 */
package com.calsara.wiu.splashScreen

import android.app.Activity

class EighthStartupTask(activity: Activity, listener: SplashTask.Listener) : SplashTask(activity, listener)
