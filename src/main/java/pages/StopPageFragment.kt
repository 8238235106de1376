/*
 * Shows one page of a pager. The page's position is stored in the fragment's arguments, and the
 * title and text are taken from two string arrays at that index.
 */
package pages

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.calsara.wiu.R

/**
 * One page of the onboarding pagers: a title and a text from the page_titles and page_texts
 * arrays. Pages 0-2 are the app's onboarding, 3-6 the fare benefit's.
 */
class StopPageFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_page, container, false)
        // The framework restores arguments, so a recreated page keeps its position. A fragment
        // made without newInstance has no arguments, and requireArguments throws.
        val position = requireArguments().getInt(POSITION)
        // The position must be a valid index in both page_titles and page_texts, or the array
        // lookup throws.
        view.findViewById<TextView>(R.id.title).text = resources.getStringArray(R.array.page_titles)[position]
        view.findViewById<TextView>(R.id.text).text = resources.getStringArray(R.array.page_texts)[position]
        return view
    }

    companion object {
        private const val POSITION = "position"

        fun newInstance(position: Int) = StopPageFragment().apply {
            arguments = Bundle().apply { putInt(POSITION, position) }
        }
    }
}
