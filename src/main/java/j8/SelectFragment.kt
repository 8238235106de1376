/*
 * Lists the load options that match one mode and hands a clicked option to the host activity.
 * newInstance copies the list into an ArrayList so it can be stored as Serializable. onCreateView
 * sets the title by mode and inflates one row per matching option.
 */
package j8

import ab.OrcenData
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.calsara.wiu.R

/** The load options of one kind (online or automatic); a click hands the option to the screen. */
class SelectFragment : Fragment() {

    enum class Mode { LOAD, AUTO_LOAD }

    interface SelectFragmentListener {
        fun onOrcenSelected(data: OrcenData)
    }

    companion object {
        fun newInstance(data: List<OrcenData>, mode: Mode) = SelectFragment().apply {
            arguments = Bundle().apply {
                putSerializable("data", ArrayList(data))
                putSerializable("mode", mode)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_bip_select, container, false)
        val mode = requireArguments().getSerializable("mode") as Mode
        @Suppress("UNCHECKED_CAST")
        val data = requireArguments().getSerializable("data") as List<OrcenData>
        view.findViewById<TextView>(R.id.title_text).text =
            if (mode == Mode.AUTO_LOAD) "Elige tu recarga automática" else "Elige cómo cargar"
        val list = view.findViewById<LinearLayout>(R.id.options_list)
        // AUTO_LOAD keeps options whose automatic is true, and LOAD keeps those where it is false.
        // For example, three options with one automatic give one row in AUTO_LOAD and two in LOAD.
        data.filter { it.automatic == (mode == Mode.AUTO_LOAD) }.forEach { option ->
            val row = inflater.inflate(R.layout.item_orcen, list, false)
            row.findViewById<TextView>(R.id.orcen_name).text = option.name
            row.findViewById<TextView>(R.id.orcen_description).text = option.description
            // The host activity must implement SelectFragmentListener, or the click throws a
            // ClassCastException.
            row.setOnClickListener { (activity as SelectFragmentListener).onOrcenSelected(option) }
            list.addView(row)
        }
        return view
    }
}
