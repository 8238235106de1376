/*
 * Has no body, so its behaviour is entirely SplashTask's own.
 */
package com.calsara.wiu.splashScreen

import android.app.Activity

class FifthStartupTask(activity: Activity, listener: SplashTask.Listener) : SplashTask(activity, listener)
