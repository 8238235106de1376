package device

import android.os.Build
import com.calsara.wiu.RedApplication
import java.util.Locale
import java.util.TimeZone

/** Facts about this device that travel with the app's requests. */
class DeviceInfo {

    companion object {
        @JvmStatic
        fun getAppVersion(): String {
            val context = RedApplication.getAppContext()
            return context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        }

        @JvmStatic
        fun getOsVersion(): String = Build.VERSION.RELEASE ?: ""

        @JvmStatic
        fun getDeviceModel(): String = RedApplication.getDeviceName()

        @JvmStatic
        fun getLanguage(): String = Locale.getDefault().language

        @JvmStatic
        fun getTimeZone(): String = TimeZone.getDefault().id
    }
}
