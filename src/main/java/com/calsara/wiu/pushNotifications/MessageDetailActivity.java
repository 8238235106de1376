/*
 * Shows one stored push notification in full and lets the user delete it. The notification and its
 * list position arrive as intent extras. After a confirmed delete, the row is removed from
 * NotificationDatabase by id and the position is returned with RESULT_OK, so the opening screen
 * knows which entry went away. Any menu item, the up arrow included, just closes the screen.
 */
package com.calsara.wiu.pushNotifications;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.calsara.wiu.R;

import tc.BaseActivity;
import common.TextRenderer;

public class MessageDetailActivity extends BaseActivity {
    private PushNotification notification;

    @Override
    public String getScreenTitle() {
        // notification is only assigned in onCreate from the intent extras. Before that it is
        // null, so this title is usable only once the extras have been read.
        return this.notification.getTitle();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        ImageView image = findViewById(R.id.notification_activity_icon);
        TextView title = findViewById(R.id.notification_title);
        TextView sender = findViewById(R.id.notification_sender);
        TextView date = findViewById(R.id.notification_send_date);
        TextView body = findViewById(R.id.long_message);
        LinearLayout eraseButton = findViewById(R.id.erase_button);

        Intent intent = getIntent();

        Bundle extras = intent.getExtras();
        // The caller must supply these extras. A missing position reads as 0, the default from
        // getInt.
        this.notification = extras.getParcelable("notification");
        final int position = extras.getInt("position");

        eraseButton.setOnClickListener(view -> {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(MessageDetailActivity.this);
            alertDialog.setMessage(getResources().getString(R.string.message_deletion_question));

            // Deletion happens only on the positive button. The result intent carries the position
            // the caller passed in, so the caller can tell which row was removed.
            alertDialog.setPositiveButton(getResources().getString(R.string.message_delete), (dialog, which) -> {
                NotificationDatabase.Instance.getInstance().deleteById(notification.getId());
                Intent resultIntent = new Intent();
                resultIntent.putExtra("position", position);
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            });

            alertDialog.setNegativeButton(getResources().getString(R.string.message_cancel), (dialog, which) -> dialog.dismiss());
            alertDialog.create().show();
        });

        image.setImageResource(notification.getIconResId());
        title.setText(notification.getTitle());
        // The sender is inserted into a localised format string, so the resource needs a matching
        // placeholder.
        sender.setText(String.format(getResources().getString(R.string.message_sender), notification.getSender()));

        NotificationDateFormatter formatter = new NotificationDateFormatter();
        date.setText(formatter.format(notification.getDate()));

        // The body is rendered by TextRenderer with its default settings instead of being set as
        // plain text.
        new TextRenderer.Builder()
                .defaults()
                .context(this)
                .build()
                .render(body, notification.getBody());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Finishes for every item id without setting a result, unlike the delete path.
        finish();
        return true;
    }
}
