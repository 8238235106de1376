// Stand-in for the USB connection to the stand-in card reader: a Robolectric shadow (registered in
// robolectric.properties, in place of Robolectric's own) that hands each bulk OUT message to the
// StandInReader plugged in under the connection's device and copies its answer out on bulk IN.
package com.calsara.wiu.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@Implements(UsbDeviceConnection.class)
public class ShadowUsbConnection {
    @RealObject
    private UsbDeviceConnection realConnection;

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        // Always true here; Android's claimInterface returns false when the claim fails.
        return true;
    }

    @Implementation
    protected void close() {
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        StandInReader reader = StandInReader.plugged.get(device.getDeviceName());
        if (reader == null) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            reader.send(Arrays.copyOf(buffer, length));
            return length;
        }
        byte[] answer = reader.receive();
        if (answer == null) {
            return -1;
        }
        int count = Math.min(length, answer.length);
        System.arraycopy(answer, 0, buffer, 0, count);
        return count;
    }
}
