/*
 * Checks the form, then chains two server calls. The load options come first, and the balance
 * request starts only after they arrive. Both results go, with the card and mail, to the host
 * activity.
 */
package load

import ab.OrcenData
import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import cb.ApiCaller
import cb.ApiClient
import com.calsara.wiu.R
import com.calsara.wiu.drawables.RedEditText
import eb.CardBalance
import eb.ServiceInterface
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import w8.Card
import w8.pesos

/** First step of a load: the card number and the mail for the receipt. */
class LoadFragment : Fragment() {

    interface LoadFragmentListener {
        fun onCardLoaded(data: List<OrcenData>, mail: String, card: Card, balance: String)
    }

    companion object {
        fun newInstance(card: Card? = null) = LoadFragment().apply {
            arguments = Bundle().apply { putSerializable("card", card) }
        }
    }

    /**
     * This is a getter, so each use creates the service again from the shared client.
     */
    private val service get() = ApiClient.getInstance().create(ServiceInterface::class.java)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_bip_load, container, false)
        val card = arguments?.getSerializable("card") as Card?
        val number = view.findViewById<RedEditText>(R.id.card_number)
        val mail = view.findViewById<RedEditText>(R.id.mail)
        // A given card fills in its number and locks the field.
        if (card != null) {
            number.text = card.id
            number.setEnable(false)
        }
        view.findViewById<View>(R.id.continue_button).setOnClickListener {
            when {
                // The number must be one to ten digits. For example, 12345678 passes, while
                // 1234-5678 and an empty field fail.
                !number.text.matches(Regex("[0-9]{1,10}")) -> showError("Ingresa el número de tu tarjeta")
                !Patterns.EMAIL_ADDRESS.matcher(mail.text).matches() -> showError("Ingresa un correo válido")
                else -> {
                    // Clears any earlier error before the calls start.
                    showError("")
                    // The card passed in wins. Otherwise a saved card with the same number is
                    // used, and failing that, a new Card built from the number.
                    loadOptions(card ?: Card.allCards().firstOrNull { it.id == number.text } ?: Card(number.text), mail.text)
                }
            }
        }
        return view
    }

    private fun loadOptions(card: Card, mail: String) {
        ApiCaller().enqueue(service.orcensData, object : Callback<List<OrcenData>> {
            override fun onResponse(call: Call<List<OrcenData>>, response: Response<List<OrcenData>>) {
                // An empty body is routed to onFailure and shows the same message.
                val options = response.body() ?: return onFailure(call, Throwable("Server Error"))
                loadBalance(options, card, mail)
            }

            override fun onFailure(call: Call<List<OrcenData>>, t: Throwable) =
                showError("No se pudo iniciar el proceso de carga, inténtelo mas tarde")
        })
    }

    private fun loadBalance(options: List<OrcenData>, card: Card, mail: String) {
        ApiCaller().enqueue(service.balance(card.id), object : Callback<CardBalance> {
            // A balance failure does not stop the flow: the activity still gets the options, with
            // an empty balance string.
            override fun onResponse(call: Call<CardBalance>, response: Response<CardBalance>) =
                done(response.body()?.let { pesos(it.balance) } ?: "")

            override fun onFailure(call: Call<CardBalance>, t: Throwable) = done("")

            // A host activity that does not implement LoadFragmentListener gets nothing, and no
            // error is raised.
            private fun done(balance: String) {
                (activity as? LoadFragmentListener)?.onCardLoaded(options, mail, card, balance)
            }
        })
    }

    private fun showError(message: String) {
        // An empty message clears the error text.
        view?.findViewById<TextView>(R.id.error_text)?.text = message
    }
}
