package f8

import androidx.fragment.app.Fragment
import com.calsara.wiu.R

/** Shown while a card's loads are written. */
class CardLoadingFragment : Fragment(R.layout.fragment_card_loading)
