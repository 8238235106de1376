/*
 * Each SearchItem subclass's select calls exactly one of these methods, handing over its own
 * object and the fromRecent flag.
 */
package suggestions;

import c8.BusService;
import k9.Stop;
import places.Campaign;

/** Receives the item chosen on the search screen, and whether it came from the recent list. */
public interface SearchSelectionListener {
  void onCampaignSelected(Campaign item, Boolean fromRecent);

  void onBusStopSelected(Stop item, Boolean fromRecent);

  void onBusServiceSelected(BusService item, Boolean fromRecent);
}
