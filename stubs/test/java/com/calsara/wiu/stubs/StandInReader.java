// Stand-in for a USB smart-card reader (CCID, one slot) with a contactless bip! card on it: a
// UsbDevice the app finds through Robolectric's UsbManager, and the reader's side of the CCID
// messages and PC/SC storage-card APDUs, answered from the StandInCard's memory. Its connection is
// ShadowUsbConnection. It answers exactly the messages the app sends.
package com.calsara.wiu.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each bulk OUT message gets one CCID answer, built at once and queued; each bulk IN takes the
 * oldest one, or null when none is waiting. plugIn keeps the reader in plugged under its device
 * name, adds it to the shadow UsbManager with permission granted, and sends an attach broadcast.
 * The card, the loaded key and the authenticated sector are state shared by all calls, and every
 * power-on clears the authentication.
 */
public class StandInReader {
    static final Map<String, StandInReader> plugged = new ConcurrentHashMap<>();
    private static final byte[] MIFARE_1K_ATR = {0x3B, (byte) 0x8F, (byte) 0x80, 0x01, (byte) 0x80, 0x4F, 0x0C,
            (byte) 0xA0, 0x00, 0x00, 0x03, 0x06, 0x03, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x6A};
    private static final byte[] OTHER_ATR = {0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01};
    private static final byte[] OK = {(byte) 0x90, 0x00};
    private static final byte[] FAILED = {0x63, 0x00};
    private static int count;

    public final UsbDevice device;
    private final ArrayDeque<byte[]> answers = new ArrayDeque<>();
    private StandInCard card;
    private boolean otherCard;
    private byte[] key;
    private int authenticatedSector = -1;

    public StandInReader() {
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint in = new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface ccid = new UsbInterface(0, 0, "CCID", UsbConstants.USB_CLASS_CSCID, 0, 0);
        ccid.setEndpoints(new Parcelable[]{out, in});
        UsbConfiguration configuration = new UsbConfiguration(1, "Reader", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{ccid});
        device = new UsbDevice.Builder("/dev/bus/usb/001/" + (100 + ++count), 0x072F, 0x2200, 0, 0, 0,
                "Stand-in", "Card reader", "1.0", new UsbConfiguration[]{configuration}, "SN" + count,
                false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    /** Plugs the reader in (the app may use it) with this card on it, or none. */
    public StandInReader plugIn(Context context, StandInCard card) {
        this.card = card;
        plugged.put(device.getDeviceName(), this);
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        return this;
    }

    /** A card that is no MIFARE Classic (its ATR says ISO 14443-4). */
    public synchronized void insertOther() {
        card = null;
        otherCard = true;
    }

    public synchronized void remove() {
        card = null;
        otherCard = false;
    }

    /** A message from the app (bulk OUT); its answer waits for the next bulk IN. */
    synchronized void send(byte[] message) {
        answers.add(answer(message));
    }

    synchronized byte[] receive() {
        return answers.poll();
    }

    private byte[] answer(byte[] message) {
        boolean present = card != null || otherCard;
        byte sequence = message[6];
        switch (message[0]) {
            case 0x65: // GetSlotStatus
                return reply(0x81, sequence, present ? 0 : 2, new byte[0]);
            case 0x62: // IccPowerOn
                authenticatedSector = -1;
                return reply(0x80, sequence, present ? 0 : 0x42, !present ? new byte[0] : otherCard ? OTHER_ATR : MIFARE_1K_ATR);
            case 0x6F: // XfrBlock
                int length = ByteBuffer.wrap(message, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                return reply(0x80, sequence, present ? 0 : 0x42, apdu(Arrays.copyOfRange(message, 10, 10 + length)));
            default:
                return reply(0x81, sequence, 0x40, new byte[0]);
        }
    }

    private byte[] apdu(byte[] apdu) {
        if (card == null) {
            return FAILED;
        }
        try {
            switch (apdu[1]) {
                // Both the key structure in P1 and the key number in P2 are ignored, and only one
                // key is kept, whereas a PC/SC reader stores keys under the number given in P2.
                case (byte) 0x82: // Load key
                    key = Arrays.copyOfRange(apdu, 5, 11);
                    return OK;
                // Only key type A (0x60) is accepted and the key number byte is ignored, whereas
                // PC/SC general authenticate also takes key B (0x61).
                case (byte) 0x86: // General authenticate, key A
                    int sector = (apdu[7] & 0xFF) / 4;
                    authenticatedSector = apdu[8] == 0x60 && key != null && card.authenticate(sector, key) ? sector : -1;
                    return authenticatedSector == sector ? OK : FAILED;
                // Le (apdu[4]) is ignored and 16 data bytes plus 90 00 always come back, whereas a
                // PC/SC reader returns as many bytes as Le asks for.
                case (byte) 0xB0: // Read binary
                    if ((apdu[3] & 0xFF) / 4 != authenticatedSector) {
                        return FAILED;
                    }
                    byte[] data = card.read(apdu[3] & 0xFF);
                    byte[] answer = Arrays.copyOf(data, 18);
                    System.arraycopy(OK, 0, answer, 16, 2);
                    return answer;
                case (byte) 0xD6: // Update binary
                    if ((apdu[3] & 0xFF) / 4 != authenticatedSector) {
                        return FAILED;
                    }
                    card.write(apdu[3] & 0xFF, Arrays.copyOfRange(apdu, 5, 21));
                    return OK;
                default:
                    return FAILED;
            }
        } catch (IOException lost) {
            return FAILED;
        }
    }

    private static byte[] reply(int type, byte sequence, int status, byte[] data) {
        return ByteBuffer.allocate(10 + data.length).order(ByteOrder.LITTLE_ENDIAN).put((byte) type).putInt(data.length)
                .put((byte) 0).put(sequence).put((byte) status).put((byte) 0).put((byte) 0).put(data).array();
    }
}
