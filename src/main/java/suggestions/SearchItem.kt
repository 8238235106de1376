/*
 * Wraps each searchable object in a subclass whose title comes from the object's name or code.
 * Because each subclass implements select by calling its own listener method, the UI can handle a
 * tapped item without checking its type. The of overloads are chosen by the argument's static
 * type, so mapping a list of stops, services or campaigns yields the matching subclass.
 */
package suggestions

import c8.BusService
import items.ListItem
import k9.Stop
import places.Campaign

/** A search result or recent search: a stop, a service or a campaign, handed on when selected. */
sealed class SearchItem(override val title: String) : ListItem {

    /**
     * fromRecent is passed through unchanged, so the listener can tell a pick from the recent list
     * apart from a fresh result.
     */
    abstract fun select(listener: SearchSelectionListener, fromRecent: Boolean)

    class StopItem(val stop: Stop) : SearchItem(stop.name) {
        override fun select(listener: SearchSelectionListener, fromRecent: Boolean) = listener.onBusStopSelected(stop, fromRecent)
    }

    class ServiceItem(val service: BusService) : SearchItem(service.code) {
        override fun select(listener: SearchSelectionListener, fromRecent: Boolean) = listener.onBusServiceSelected(service, fromRecent)
    }

    class CampaignItem(val campaign: Campaign) : SearchItem(campaign.name) {
        override fun select(listener: SearchSelectionListener, fromRecent: Boolean) = listener.onCampaignSelected(campaign, fromRecent)
    }

    companion object {
        /**
         * Each overload returns the base type, so mixed lists can be concatenated as
         * List<SearchItem>.
         */
        fun of(stop: Stop): SearchItem = StopItem(stop)

        fun of(service: BusService): SearchItem = ServiceItem(service)

        fun of(campaign: Campaign): SearchItem = CampaignItem(campaign)
    }
}
