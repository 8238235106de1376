/*
 * SearchTask calls this on the main thread with all the matches in one list.
 */
package suggestions;

import java.util.List;

/** Receives the suggestions found for the typed text. */
public interface SearchResultsListener {
  void onResultsReady(List<SearchItem> objects);
}
