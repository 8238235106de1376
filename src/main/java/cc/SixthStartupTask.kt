/*
 * Adds nothing to SplashTask and runs exactly as its base class does.
 */
package cc

import android.app.Activity
import com.calsara.wiu.splashScreen.SplashTask

class SixthStartupTask(activity: Activity, listener: SplashTask.Listener) : SplashTask(activity, listener)
