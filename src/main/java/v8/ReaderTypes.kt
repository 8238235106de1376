/*
 * Returns USB_CONTACTLESS when the ATR matches UsbHelper's storage-card pattern. A null or
 * different ATR falls back to the plain USB type.
 */
package v8

import u8.UsbHelper

/** The reader type sent with each USB card round, from the card's ATR. */
object ReaderTypes {
    fun forDevice(atr: ByteArray?) = if (UsbHelper.isStorageCardAtr(atr)) "USB_CONTACTLESS" else defaultType()

    fun defaultType() = "USB"
}
