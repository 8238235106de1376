package com.indra.ticketing.ssr.nfc.apidata.response

/** One block write the card server asks for; ok tells it whether the card took it. */
class OperationResponse(val id: String?, val block: Int, val data: ByteArray?, var ok: Boolean? = null)
