/*
 * Keeps the user's saved bip! cards as one JSON list in the app's default preferences. Every
 * change reads the whole list, edits it and writes it back, and two cards count as the same entry
 * when both id and type match. pesos formats an amount for display.
 */
package w8

import com.calsara.wiu.RedApplication
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.Serializable
import java.text.NumberFormat
import java.util.Locale

/** A saved bip! card; id is its printed number. A card read from the card itself carries its balance. */
data class Card(val id: String, val name: String = "", val type: CardType = CardType.Real, val balance: Int? = null) : Serializable {

    enum class CardType { Real, Virtual }

    /** The saved cards: a JSON array in the default preferences. */
    companion object CREATOR {
        private const val KEY = "bip_cards"
        private val gson = Gson()

        fun allCards(): List<Card> {
            // When no list has been stored yet, the result is an empty list and no JSON is parsed.
            val json = RedApplication.getDefaultPreferences().getString(KEY, null) ?: return emptyList()
            return gson.fromJson(json, object : TypeToken<List<Card>>() {}.type)
        }

        /** Replaces the card with the same id and type, else appends it. */
        fun add(card: Card) {
            val cards = allCards().toMutableList()
            // Matching on id and type means one number can be saved once as Real and once as
            // Virtual.
            val index = cards.indexOfFirst { it.id == card.id && it.type == card.type }
            if (index >= 0) cards[index] = card else cards.add(card)
            save(cards)
        }

        /**
         * Drops every entry with the card's id and type. A card that was never saved leaves the
         * list as it was, but the list is still written back.
         */
        fun remove(card: Card) = save(allCards().filterNot { it.id == card.id && it.type == card.type })

        /**
         * apply() writes to disk in the background, but the in-memory preferences change at once,
         * so a following allCards() already sees the new list.
         */
        private fun save(cards: List<Card>) =
            RedApplication.getDefaultPreferences().edit().putString(KEY, gson.toJson(cards)).apply()
    }
}

/** An amount in pesos as shown in Chile: 1500 gives "$1.500". */
fun pesos(amount: Int): String = "$" + NumberFormat.getIntegerInstance(Locale("es", "CL")).format(amount)
