/*
 * A device counts as a reader when any of its interfaces has the smart-card class. isUsable checks
 * every attached device, and UsbHelper.isSupported checks one.
 */
package u8

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

/** Whether a USB card reader (a smart-card, CCID, interface) is attached. */
object UsbSupport {
    fun isUsable(usbManager: UsbManager) = usbManager.deviceList.values.any(::isReader)

    fun isReader(device: UsbDevice) =
        (0 until device.interfaceCount).any { device.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_CSCID }
}
