/*
 * Shows one load option and, when a card is given, a form to top the card up. newInstance stores
 * the option, mail, card and balance in the arguments. onCreateView fills the views and, on pay,
 * sends a TopUpRequest built from them, writing the server's outcome to result_text.
 */
package j8

import ab.OrcenData
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import cb.ApiCaller
import cb.ApiClient
import com.calsara.wiu.R
import com.calsara.wiu.drawables.RedEditText
import eb.ServiceInterface
import eb.TopUpRequest
import eb.TopUpResult
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import w8.Card
import w8.pesos

/** A load option's detail; with a card, the amount to load and the payment. */
class DetailFragment : Fragment() {

    companion object {
        fun newInstance(data: OrcenData, mail: String? = null, card: Card? = null, balance: String? = null) =
            DetailFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("data", data)
                    putString("mail", mail)
                    putSerializable("card", card)
                    putString("balance", balance)
                }
            }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_bip_load_detail, container, false)
        val args = requireArguments()
        val data = args.getSerializable("data") as OrcenData
        val card = args.getSerializable("card") as Card?
        view.findViewById<TextView>(R.id.orcen_name).text = data.name
        view.findViewById<TextView>(R.id.orcen_description).text = data.description
        // Without a card, only the option's name and description show, and the load group is
        // hidden.
        if (card == null) {
            view.findViewById<View>(R.id.load_group).visibility = View.GONE
            return view
        }
        view.findViewById<TextView>(R.id.card_number).text = card.id
        // A null or blank balance falls back to the unavailable text.
        view.findViewById<TextView>(R.id.balance_text).text = args.getString("balance").takeUnless { it.isNullOrBlank() } ?: "Saldo no disponible"
        val amount = view.findViewById<RedEditText>(R.id.amount)
        // The hint shows the option's range. For example, minAmount 1000 and maxAmount 50000
        // appear as both values formatted by pesos.
        amount.findViewById<TextView>(R.id.edit_text).hint = "Entre ${pesos(data.minAmount)} y ${pesos(data.maxAmount)}"
        view.findViewById<View>(R.id.pay_button).setOnClickListener {
            // The second field is true only for a Virtual card. An amount that is not a whole
            // number, including an empty field, is sent as 0.
            val request = TopUpRequest(card.id, card.type == Card.CardType.Virtual, data.id, amount.text.toIntOrNull() ?: 0, args.getString("mail"))
            ApiCaller().enqueue(ApiClient.getInstance().create(ServiceInterface::class.java).topUp(request), object : Callback<TopUpResult> {
                override fun onResponse(call: Call<TopUpResult>, response: Response<TopUpResult>) {
                    // An empty body is handled as a failure and shows the same message as a
                    // network error.
                    val result = response.body() ?: return onFailure(call, Throwable("Server Error"))
                    // paid chooses between the receipt, with the new balance and pending amount,
                    // and the message that the load did not happen.
                    showResult(
                        if (result.paid) "Pago realizado. Saldo: ${pesos(result.balance)}, por activar: ${pesos(result.pending)}"
                        else "Pago pendiente: la carga no se realizó"
                    )
                }

                override fun onFailure(call: Call<TopUpResult>, t: Throwable) = showResult("No se pudo realizar la carga")
            })
        }
        return view
    }

    private fun showResult(text: String) {
        // Does nothing once the fragment's view is gone.
        view?.findViewById<TextView>(R.id.result_text)?.text = text
    }
}
