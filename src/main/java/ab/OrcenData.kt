package ab

import java.io.Serializable

/** A way to load a card (online, automatic), with the amounts it takes. */
data class OrcenData(
    val id: String,
    val name: String,
    val description: String,
    val automatic: Boolean,
    val minAmount: Int,
    val maxAmount: Int
) : Serializable
