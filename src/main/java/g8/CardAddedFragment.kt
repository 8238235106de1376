/*
 * Lets the user name and save a card. When a card is passed, its number is prefilled and locked;
 * otherwise the number is typed by hand. Saving validates both fields, stores the card and
 * finishes the activity with the number as its result.
 */
package g8

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.calsara.wiu.R
import com.calsara.wiu.drawables.RedEditText
import w8.Card

/**
 * Names a card and saves it. With a card (read from the card, or being edited) its number is
 * locked; without one the user types it.
 */
class CardAddedFragment : Fragment() {

    companion object {
        fun newInstance(card: Card? = null) = CardAddedFragment().apply {
            // A null card is stored as well and reads back as null, which selects manual entry.
            arguments = Bundle().apply { putSerializable("card", card) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_bip_card_added, container, false)
        val card = arguments?.getSerializable("card") as Card?
        val number = view.findViewById<RedEditText>(R.id.card_number)
        val name = view.findViewById<RedEditText>(R.id.card_name)
        if (card != null) {
            number.text = card.id
            number.setEnable(false)
            name.text = card.name
        }
        view.findViewById<View>(R.id.save_button).setOnClickListener {
            // The number is checked first, so its error wins. The whole text must be 1 to 10
            // digits: "12345678901" fails.
            val error = when {
                !number.text.matches(Regex("[0-9]{1,10}")) -> "Ingresa el número de tu tarjeta"
                name.text.isBlank() -> "Ingresa un nombre para tu tarjeta"
                else -> null
            }
            // A valid save clears any earlier error text.
            view.findViewById<TextView>(R.id.error_text).text = error ?: ""
            if (error == null) {
                // An existing card keeps its type, and a new card becomes Real.
                Card.add(Card(number.text, name.text, card?.type ?: Card.CardType.Real))
                // The caller reads the saved number from the "result" extra.
                requireActivity().setResult(Activity.RESULT_OK, Intent().putExtra("result", number.text))
                requireActivity().finish()
            }
        }
        return view
    }
}
