/*
 * Shows a saved card's name, number and server balance, and offers a card read when a reader
 * exists. newInstance packs the card and mode into the arguments. onCreateView reads them back,
 * fills the views and asks the server for the balance, which show writes once the answer comes.
 */
package h8

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import cb.ApiCaller
import cb.ApiClient
import com.calsara.wiu.R
import com.calsara.wiu.bip.actions.readCard.BipNFCReadActivity
import com.calsara.wiu.bip.actions.readCard.BipUSBReadActivity
import eb.CardBalance
import eb.ServiceInterface
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import w8.Card
import w8.pesos

/** A saved card's name, number and balance on the server; mode 0 no reader, 1 USB, 2 NFC. */
class BalanceFragment : Fragment() {

    companion object {
        fun newInstance(card: Card, mode: Int) = BalanceFragment().apply {
            arguments = Bundle().apply {
                putSerializable("card", card)
                putInt("mode", mode)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_bip_balance, container, false)
        val card = requireArguments().getSerializable("card") as Card
        val mode = requireArguments().getInt("mode")
        view.findViewById<TextView>(R.id.card_name).text = card.name
        view.findViewById<TextView>(R.id.card_number).text = card.id
        val readButton = view.findViewById<View>(R.id.read_button)
        // The read button appears only for a Real card with a reader, that is mode 1 or 2.
        readButton.visibility = if (card.type == Card.CardType.Real && mode != 0) View.VISIBLE else View.GONE
        readButton.setOnClickListener {
            // Any mode other than 1 opens the NFC reader. Mode 0 cannot get here, because its
            // button is hidden.
            val reader = if (mode == 1) BipUSBReadActivity::class.java else BipNFCReadActivity::class.java
            startActivity(Intent(requireContext(), reader))
        }
        val service = ApiClient.getInstance().create(ServiceInterface::class.java)
        ApiCaller().enqueue(service.balance(card.id), object : Callback<CardBalance> {
            // A pending amount of 0 or less shows only the balance. For example, balance 1500 and
            // pending 500 give pesos(1500) followed by the "por activar" part holding pesos(500).
            // A missing body shows the unavailable text.
            override fun onResponse(call: Call<CardBalance>, response: Response<CardBalance>) =
                show(response.body()?.let { pesos(it.balance) + if (it.pending > 0) " (+${pesos(it.pending)} por activar)" else "" })

            override fun onFailure(call: Call<CardBalance>, t: Throwable) = show(null)
        })
        return view
    }

    private fun show(balance: String?) {
        // view is null once the fragment's view is gone, and the answer is then dropped.
        view?.findViewById<TextView>(R.id.balance_text)?.text = balance ?: "Saldo no disponible"
    }
}
