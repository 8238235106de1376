/*
 * Shows the user's saved stops as a list, or an empty-state layout when none are stored. The stops
 * are loaded once in onCreate and kept in a field. When a row is tapped, the click handler finds
 * its Stop by matching the row title against each stop name. The chosen stop goes to MainActivity
 * as latitude, longitude and name extras, and then this screen closes.
 */
package com.calsara.wiu.favourites;

import adapters.ItemAdapter;
import adapters.SimpleItemAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.calsara.wiu.MainActivity;
import com.calsara.wiu.R;
import com.calsara.wiu.RedApplication;

import java.util.List;

import items.ListItem;

import k9.Stop;

import tc.BaseActivity;

public class FavouriteActivity extends BaseActivity implements ItemAdapter.ItemListener<ListItem> {

    /**
     * Filled once in onCreate and not reloaded anywhere here, so stops saved while this screen is
     * open only appear once it is created again.
     */
    private List<Stop> favourites;

    @Override
    public String getScreenTitle() {
        return getResources().getString(R.string.favourite_title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favourite);

        favourites = FavouriteStore.load(this);
        // The adapter is built only when there is something to show. In the empty case the list
        // gets no adapter and is hidden below.
        if (!favourites.isEmpty()) {
            ItemAdapter<ListItem> adapter = new SimpleItemAdapter(this, this, false);
            adapter.setItems(favourites);
            ListView listView = findViewById(R.id.list_view);
            listView.setAdapter(adapter);
        }

        findViewById(R.id.list_view).setVisibility(favourites.isEmpty() ? View.GONE : View.VISIBLE);
        findViewById(R.id.no_fav_layout).setVisibility(favourites.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Only the item with the stop id closes the screen here. Every other item, including the
        // up arrow, is left to the base class.
        if(item.getItemId() == R.id.stop)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemSelected(ListItem item, boolean selected) {
        onItemClick(item);
    }

    /**
     * Linear search by exact, case-sensitive name equality. If two stops share a name, the first
     * one in load order wins. It returns null when no name matches, and onItemClick then does
     * nothing.
     */
    private Stop findFavourite(ListItem item){
        for (Stop stop : favourites) {
            if (stop.getName().equals(item.getTitle())){
                return stop;
            }
        }

        return null;
    }

    @Override
    public void onItemClick(ListItem item) {
        Stop stop = findFavourite(item);
        if (stop == null) return;

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("busStopParamLat", stop.getLatitude());
        intent.putExtra("busStopParamLon", stop.getLongitude());
        intent.putExtra("busStopParamId", stop.getName());
        RedApplication.log("event_favorite_stop_select");
        startActivity(intent);
        finish();
    }
}
