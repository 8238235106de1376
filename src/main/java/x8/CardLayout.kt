/*
 * Reads and writes the card's fixed block layout through MifareClassic. read authenticates each
 * sector once, at its first block, and copies blocks 0-7 into one array; toCard decodes that
 * array; write applies the server's block operations and marks each one with ok.
 */
package x8

import android.nfc.tech.MifareClassic
import com.indra.ticketing.ssr.nfc.apidata.response.OperationResponse
import w8.Card
import java.io.IOException

/**
 * Where a bip! card (MIFARE Classic 1K) keeps its data: sectors 0 and 1 (blocks 0-7) are read with
 * key A; block 4 holds the card number (10 ASCII digits), block 5 the balance in pesos as a MIFARE
 * value block.
 */
object CardLayout {
    const val BLOCKS = 8
    const val BLOCK_SIZE = 16
    val KEY_A = ByteArray(6) { 0xFF.toByte() }
    private const val NUMBER_BLOCK = 4
    private const val BALANCE_BLOCK = 5

    /** The 128-byte dump of blocks 0-7. */
    fun read(mfc: MifareClassic): ByteArray {
        // Block n goes to bytes n*16 to n*16+15 of the array, so block 4 starts at byte 64.
        val dump = ByteArray(BLOCKS * BLOCK_SIZE)
        for (block in 0 until BLOCKS) {
            // Blocks 0 and 4 open sectors 0 and 1. The other blocks rely on the sector
            // authenticated just before them.
            if (block % 4 == 0 && !mfc.authenticateSectorWithKeyA(mfc.blockToSector(block), KEY_A)) {
                throw IOException("Authentication failed for block $block")
            }
            // An IOException from readBlock is not caught here and reaches the caller.
            mfc.readBlock(block).copyInto(dump, block * BLOCK_SIZE)
        }
        return dump
    }

    /** The card in a dump, or null unless both its number and its balance are valid. */
    fun toCard(dump: ByteArray?): Card? {
        if (dump == null || dump.size < BLOCKS * BLOCK_SIZE) return null
        // Only the first 10 bytes of block 4 (bytes 64-73) hold the number. Any byte that is not a
        // digit makes toCard return null.
        val number = String(dump, NUMBER_BLOCK * BLOCK_SIZE, 10, Charsets.US_ASCII)
        val balance = value(dump.copyOfRange(BALANCE_BLOCK * BLOCK_SIZE, (BALANCE_BLOCK + 1) * BLOCK_SIZE))
        if (!number.all { it in '0'..'9' } || balance == null) return null
        return Card(number, balance = balance)
    }

    /** Neither the manufacturer block nor a sector trailer. */
    fun isWritable(block: Int) = block in 1 until 64 && block % 4 != 3

    /** Writes each writable operation; each comes back with ok. */
    fun write(mfc: MifareClassic, operations: List<OperationResponse>): List<OperationResponse> = operations.onEach {
        // The data must be exactly one 16-byte block. An operation that fails any check gets ok
        // false and its block is not written.
        it.ok = isWritable(it.block) && it.data?.size == BLOCK_SIZE &&
            mfc.authenticateSectorWithKeyA(mfc.blockToSector(it.block), KEY_A)
        // A failed writeBlock throws IOException, and the remaining operations are not processed.
        if (it.ok == true) mfc.writeBlock(it.block, it.data)
    }

    /** A value block's value: four bytes little-endian, stored as value, inverted value, value. */
    private fun value(block: ByteArray): Int? {
        val value = int(block, 0)
        // A value of 1500 is stored as DC 05 00 00, then 23 FA FF FF, then DC 05 00 00. Any
        // mismatch between the copies gives null.
        return if (int(block, 4) == value.inv() && int(block, 8) == value) value else null
    }

    /**
     * Each byte is masked with 0xFF, so 0xDC adds 220 rather than -36, and byte i is shifted left
     * 8*i bits.
     */
    private fun int(bytes: ByteArray, at: Int) =
        (0 until 4).fold(0) { value, i -> value or ((bytes[at + i].toInt() and 0xFF) shl (8 * i)) }
}
