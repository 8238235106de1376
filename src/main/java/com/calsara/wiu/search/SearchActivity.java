/*
 * Runs the search screen: an action-bar text field drives two lists, live suggestions and
 * previously saved searches. Each non-empty edit starts an asynchronous SearchTask whose results
 * come back through onResultsReady. The same uppercased text filters the recent searches, which
 * are read once in onStart. Choosing an item hands this activity to SearchItem.select as the
 * listener, and the on*Selected callbacks log the choice, save it as recent on a background task
 * and open the destination. onCreate must build the views and adapters before onStart filters, and
 * setupSearchView must run before onCreateOptionsMenu installs its view.
 */
package com.calsara.wiu.search;

import adapters.ItemAdapter;
import adapters.SearchAdapter;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import c8.BusService;

import com.calsara.wiu.MainActivity;
import com.calsara.wiu.R;
import com.calsara.wiu.RedApplication;
import com.calsara.wiu.search.busSearch.BusSearchResultActivity;

import dao.SearchDao;

import com.calsara.wiu.database.room.AppDatabase;

import java.util.ArrayList;
import java.util.List;

import places.Campaign;
import k9.Stop;

import suggestions.SearchItem;
import suggestions.SearchResultsListener;
import suggestions.SearchSelectionListener;
import suggestions.SearchTask;

public class SearchActivity extends AppCompatActivity
    implements SearchSelectionListener, ItemAdapter.ItemListener<SearchItem>, SearchResultsListener {

  /**
   * DAO taken from AppDatabase: read directly in onStart, written only from the save AsyncTasks.
   */
  private SearchDao searchRepository;
  private ListView recentQueriesList, resultsList;
  private View recentQueriesView, suggestionsView, searchView;

  private SearchAdapter recentAdapter, resultsAdapter;
  private EditText editText;
  /**
   * Full, unfiltered recent-search list; stays null until the first onStart loads it, and
   * filterByTitle only ever copies from it.
   */
  private ArrayList<SearchItem> allItems;
  /**
   * Set to the empty string in onCreate, so the first filter in onStart keeps every recent item,
   * since any title starts with "".
   */
  private String currentQuery;

  /**
   * Guards onStart so recent searches are loaded only once per instance, not again after returning
   * from an activity started here.
   */
  private Boolean initialLoad = true;

  /**
   * Inflated with no parent because onCreateOptionsMenu later installs it as the action bar's
   * custom view; it grabs focus and asks for the soft keyboard at once.
   */
  private void setupSearchView() {
    searchView = getLayoutInflater().inflate(R.layout.view_search_edit_text, null);
    editText = searchView.findViewById(R.id.edit_text);
    editText.setHint(R.string.search_hint);
    editText.addTextChangedListener(new QueryTextWatcher());
    editText.requestFocus();
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
  }

  private void filterByTitle(String query) {
    ArrayList<SearchItem> filteredItems = new ArrayList<>();
    for (SearchItem item : allItems) {
      if (item.getTitle().startsWith(query)) {
        filteredItems.add(item);
      }
    }
    if (filteredItems.isEmpty()) {
      recentQueriesList.setVisibility(View.GONE);
      recentQueriesView.setVisibility(View.GONE);
    } else {
      recentQueriesList.setVisibility(View.VISIBLE);
      recentQueriesView.setVisibility(View.VISIBLE);
      recentAdapter.setItems(filteredItems);
    }
  }

  /**
   * Opens the main screen with the campaign id and coordinates, then finishes so Back skips the
   * search; the save task keeps running after finish.
   */
  @Override
  public void onCampaignSelected(Campaign item, Boolean fromRecent) {
    trackSelection(item.getId(), fromRecent);
    new CampaignSaveTask().execute(item);

    Intent intent = new Intent(this, MainActivity.class);
    intent.putExtra("campaignParamId", item.getId());
    intent.putExtra("campaignParamLat", item.getLatitude());
    intent.putExtra("campaignParamLon", item.getLongitude());
    startActivity(intent);
    finish();
  }

  /**
   * Logs the stop's id but passes its code as busStopParamId to the main screen.
   */
  @Override
  public void onBusStopSelected(Stop item, Boolean fromRecent) {
    trackSelection(item.getId(), fromRecent);
    new BusStopSaveTask().execute(item);

    Intent intent = new Intent(this, MainActivity.class);
    intent.putExtra("busStopParamLat", item.getLatitude());
    intent.putExtra("busStopParamId", item.getCode());
    intent.putExtra("busStopParamLon", item.getLongitude());
    startActivity(intent);
    finish();
  }

  /**
   * Unlike the other two selections, this one does not finish, so Back returns to this search
   * screen.
   */
  @Override
  public void onBusServiceSelected(BusService item, Boolean fromRecent) {
    trackSelection(item.getCode(), fromRecent);
    new BusServiceSaveTask().execute(item);

    Intent intent = new Intent(getBaseContext(), BusSearchResultActivity.class);
    intent.putExtra(BusSearchResultActivity.Companion.getSelectedBusKey(), item);
    startActivity(intent);
  }

  private class QueryTextWatcher implements TextWatcher {
    @Override
    public void afterTextChanged(Editable s) {
      // Every non-empty edit starts a new SearchTask; its results arrive later through
      // onResultsReady.
      if (s.length() != 0) {
        suggestionsView.setVisibility(View.VISIBLE);
        resultsList.setVisibility(View.VISIBLE);
        new SearchTask(s.toString().toUpperCase(), SearchActivity.this, SearchActivity.this).execute();
        filterByTitle(s.toString().toUpperCase());
      } else {
        // A cleared field empties the suggestions and restores the whole unfiltered recent list.
        resultsAdapter.setItems(new ArrayList<SearchItem>());
        recentAdapter.setItems(allItems);
        suggestionsView.setVisibility(View.GONE);
        recentQueriesList.setVisibility(View.VISIBLE);
        recentQueriesView.setVisibility(View.VISIBLE);
        resultsList.setVisibility(View.GONE);
      }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }
  }

  @Override
  public void onResultsReady(List<SearchItem> objects) {
    // Replaces the suggestion list's contents wholesale with one task's output.
    resultsAdapter.setItems(objects);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_search);
    setupSearchView();

    Log.d("SearchActivity", "onCreate");

    searchRepository = AppDatabase.Companion.getSearchDao();
    // Both adapters report clicks and selections back to this activity.
    resultsAdapter = new SearchAdapter(this, this, false);
    recentAdapter = new SearchAdapter(this, this, false);

    resultsList = findViewById(R.id.list_view);
    resultsList.setAdapter(resultsAdapter);

    recentQueriesList = findViewById(R.id.list_view_recent_queries);
    recentQueriesList.setAdapter(recentAdapter);
    recentQueriesView = findViewById(R.id.recent_queries_view);

    suggestionsView = findViewById(R.id.suggestions_view);
    // Suggestions stay hidden until some text is typed.
    suggestionsView.setVisibility(View.GONE);

    currentQuery = "";
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
      getSupportActionBar().setCustomView(searchView);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    Log.d("SearchActivity", "onCreateOptionsMenu");
    return true;
  }

  @Override
  public void onStart() {
    super.onStart();
    if (initialLoad) {
      initialLoad = false;

      // Called synchronously on the UI thread, before the first filter by the empty query shows
      // every recent item.
      allItems = searchRepository.getRecentSearches();

      filterByTitle(currentQuery);
    }
  }

  /**
   * Saves only params[0]; each execute call stores one item.
   */
  private class CampaignSaveTask extends AsyncTask<Campaign, Void, Void> {
    @Override
    protected Void doInBackground(Campaign... params) {
      Campaign mostRecentItem = params[0];
      searchRepository.saveRecentCampaign(mostRecentItem);
      return null;
    }
  }

  private class BusStopSaveTask extends AsyncTask<Stop, Void, Void> {
    @Override
    protected Void doInBackground(Stop... params) {
      Stop mostRecentItem = params[0];
      searchRepository.saveRecentStop(mostRecentItem);
      return null;
    }
  }

  private class BusServiceSaveTask extends AsyncTask<BusService, Void, Void> {
    @Override
    protected Void doInBackground(BusService... params) {
      BusService mostRecentItem = params[0];
      searchRepository.saveRecentService(mostRecentItem);
      return null;
    }
  }

  /**
   * A plain click is always treated as not coming from the recent list.
   */
  @Override
  public void onItemClick(SearchItem item) {
    item.select(this, false);
  }

  @Override
  public void onItemSelected(SearchItem item, boolean fromRecent) {
    item.select(this, fromRecent);
  }

  /**
   * id holds the selected item's id or code, and fromRecent says whether it came from the recent list.
   * Exactly one of the two events is logged.
   */
  public void trackSelection(String id, Boolean fromRecent) {
    // fromRecent is unboxed here, so a null value throws NullPointerException.
    if (fromRecent) {
      RedApplication.logEvent("event_search_select_recent",
          java.util.Collections.singletonMap("id", id));
    } else {
      RedApplication.logEvent("event_search_select_no_recent",
          java.util.Collections.singletonMap("id", id));
    }
  }
}
