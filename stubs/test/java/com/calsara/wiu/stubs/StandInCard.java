// Stand-in for a bip! card: a MIFARE Classic 1K card (64 blocks of 16 bytes, key A per sector) that
// the app reads by NFC (through ShadowMifareClassic) or on the stand-in USB reader (StandInReader).
// It only keeps the card's memory and answers block by block.
package com.calsara.wiu.stubs;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StandInCard {
    static final Map<String, StandInCard> tapped = new ConcurrentHashMap<>();
    private static int issuedCount;

    private final byte[][] blocks = new byte[64][16];
    private final byte[] uid;
    private int lostAfter = -1;

    private StandInCard() {
        uid = ByteBuffer.allocate(4).putInt(0x5A000000 + ++issuedCount).array();
        System.arraycopy(uid, 0, blocks[0], 0, 4);
        blocks[0][4] = (byte) (uid[0] ^ uid[1] ^ uid[2] ^ uid[3]);
        blocks[0][5] = 0x08;
        blocks[0][6] = 0x04;
        for (int trailer = 3; trailer < 64; trailer += 4) {
            Arrays.fill(blocks[trailer], (byte) 0xFF);
            System.arraycopy(new byte[]{(byte) 0xFF, 0x07, (byte) 0x80, 0x69}, 0, blocks[trailer], 6, 4);
        }
    }

    /** A card fresh from the factory: transport keys, no data. */
    public static StandInCard blank() {
        return new StandInCard();
    }

    /** A bip! card with its number (10 digits) in block 4 and its balance as a value block in block 5. */
    public static StandInCard issued(String number, int balance) {
        StandInCard card = new StandInCard();
        System.arraycopy(number.getBytes(StandardCharsets.US_ASCII), 0, card.blocks[4], 0, number.length());
        card.blocks[5] = valueBlock(balance, 5);
        return card;
    }

    /** The MIFARE Classic tag this card shows a phone. */
    public Tag tag() {
        return tag(TagTechnology.MIFARE_CLASSIC);
    }

    /** The same card showing no MIFARE Classic technology (another kind of card). */
    public Tag otherTag() {
        return tag(TagTechnology.ISO_DEP);
    }

    private Tag tag(int technology) {
        tapped.put(Arrays.toString(uid), this);
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) 0x08);
        nfcA.putByteArray("atqa", new byte[]{0x04, 0x00});
        return Tag.createMockTag(uid, new int[]{TagTechnology.NFC_A, technology}, new Bundle[]{nfcA, new Bundle()}, 0L);
    }

    /** The card leaves the field after n more operations. */
    public StandInCard loseAfter(int n) {
        lostAfter = n;
        return this;
    }

    /** The balance in block 5, or null if it is no value block. */
    public synchronized Integer balance() {
        return value(blocks[5]);
    }

    synchronized boolean authenticate(int sector, byte[] keyA) throws IOException {
        touch();
        return Arrays.equals(Arrays.copyOfRange(blocks[sector * 4 + 3], 0, 6), keyA);
    }

    synchronized byte[] read(int block) throws IOException {
        touch();
        // Trailer blocks read back with key A as stored, unlike a real MIFARE Classic card, which
        // never reveals key A and returns zeros in its place.
        return blocks[block].clone();
    }

    synchronized void write(int block, byte[] data) throws IOException {
        touch();
        // Every block takes any write here, block 0 and trailers included, while a real card keeps
        // block 0 read-only and enforces each sector's access bits.
        blocks[block] = Arrays.copyOf(data, 16);
    }

    private void touch() throws TagLostException {
        if (lostAfter == 0) {
            throw new TagLostException("Tag was lost.");
        }
        if (lostAfter > 0) {
            lostAfter--;
        }
    }

    static StandInCard of(Tag tag) {
        return tapped.get(Arrays.toString(tag.getId()));
    }

    /** A MIFARE value block: the value little-endian, inverted, again, then the address likewise. */
    public static byte[] valueBlock(int value, int address) {
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(value).putInt(~value).putInt(value)
                .put((byte) address).put((byte) ~address).put((byte) address).put((byte) ~address).array();
    }

    public static Integer value(byte[] block) {
        ByteBuffer buffer = ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN);
        int value = buffer.getInt(0);
        return buffer.getInt(4) == ~value && buffer.getInt(8) == value ? value : null;
    }
}
