package w8

/** A generated bip!QR code: what the image encodes, the card, its balance and when it expires (epoch ms). */
class QrData(val content: String, val number: String, val balance: Int, val expiresAt: Long)
