/*
 * Gathers device and app facts for requests. Instances pair a reader type with a card's ATR, and
 * the static getters read the app version, OS, model, language and time zone.
 */
package device

import android.os.Build
import com.calsara.wiu.RedApplication
import v8.ReaderTypes
import java.util.Locale
import java.util.TimeZone

/**
 * Facts about this device that travel with the app's requests. An instance describes the USB card
 * reader in use: its type and the ATR of the card on it.
 */
class DeviceInfo(val reader: String? = null, val card: ByteArray? = null) {

    companion object {
        /** The reader that holds the card with this ATR. */
        @JvmStatic
        fun from(card: ByteArray?) = DeviceInfo(ReaderTypes.forDevice(card), card)

        @JvmStatic
        fun empty() = DeviceInfo()

        @JvmStatic
        fun getAppVersion(): String {
            val context = RedApplication.getAppContext()
            // A missing versionName becomes an empty string rather than null.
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
