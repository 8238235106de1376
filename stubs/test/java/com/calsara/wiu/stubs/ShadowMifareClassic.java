// Stand-in for the phone's NFC chip talking to a MIFARE Classic card: a Robolectric shadow (registered
// in robolectric.properties) that authenticates, reads and writes the blocks of the StandInCard whose
// tag was tapped. Connecting and closing come from Robolectric's ShadowBasicTagTechnology.
package com.calsara.wiu.stubs;

import android.nfc.tech.MifareClassic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;

@Implements(MifareClassic.class)
public class ShadowMifareClassic extends ShadowBasicTagTechnology {
    @RealObject
    private MifareClassic realMifareClassic;
    private int authenticatedSector = -1;

    @Implementation
    protected boolean authenticateSectorWithKeyA(int sector, byte[] key) throws IOException {
        authenticatedSector = card().authenticate(sector, key) ? sector : -1;
        return authenticatedSector == sector;
    }

    @Implementation
    protected byte[] readBlock(int block) throws IOException {
        return card().read(checked(block));
    }

    @Implementation
    protected void writeBlock(int block, byte[] data) throws IOException {
        // Data of any length is taken here, cut or zero-padded to 16 bytes, while Android's
        // writeBlock throws IllegalArgumentException unless given exactly 16 bytes.
        card().write(checked(block), data);
    }

    private int checked(int block) throws IOException {
        if (realMifareClassic.blockToSector(block) != authenticatedSector) {
            throw new IOException("Transceive failed");
        }
        return block;
    }

    private StandInCard card() throws IOException {
        if (!isConnected()) {
            throw new IllegalStateException("Call connect() first!");
        }
        return StandInCard.of(realMifareClassic.getTag());
    }
}
