/*
 * Lists stored push notifications from NotificationDatabase and lets the user open them, delete
 * one by swiping (with undo), or delete all. The onStart subscription to observeAll delivers each
 * emission on the main thread; every emission replaces the list, refreshes the empty/full views
 * and unread count, and cancels the matching system notifications. A swipe removes the row from
 * the adapter at once but only records its id in pendingDeletionIds. Those ids reach the database
 * when the snackbar is dismissed or in onStop/onDestroy, and Undo drops the id and restores the
 * row. The notifications list mirrors the adapter's items for index lookups.
 */
package com.calsara.wiu.pushNotifications

import adapters.NotificationsAdapter
import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.collection.ArraySet
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import tc.BaseActivity
import com.google.android.material.snackbar.Snackbar
import com.calsara.wiu.R
import com.calsara.wiu.RedApplication
import com.calsara.wiu.splashScreen.SplashScreenActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class InboxActivity
    : BaseActivity(),
        SwipeCallback.SwipeListener,
        NotificationsAdapter.OnNotificationClickListener {

    private var adapter: NotificationsAdapter? = null
    private var notifications: MutableList<PushNotification> = mutableListOf()

    private var coordinatorLayout: CoordinatorLayout? = null
    private var messageCountView: TextView? = null
    private var repository: NotificationDatabase? = null
    // Ids of swiped rows not yet deleted from the database. onUndoDelete replaces the set, and it
    // is cleared only in onStop and onDestroy.
    private var pendingDeletionIds: MutableSet<Int> = ArraySet<Int>()

    private var subscription: Disposable? = null

    override fun getScreenTitle() = "Bandeja de entrada"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Sends the user to the splash screen and returns before any view or adapter is set up,
        // which is why later code reaches adapter and views through nullable references.
        if (!RedApplication.isReady()) {
            Intent(this, SplashScreenActivity::class.java)
                .run {
                    putExtra("key", "key")
                    startActivity(this)
                }
            finish()
            return
        }

        setContentView(R.layout.activity_inbox)
        coordinatorLayout = findViewById(R.id.coordinator_layout)

        messageCountView = findViewById(R.id.messages)

        val listView = findViewById<RecyclerView>(R.id.list_view)
        listView.apply {
            layoutManager = LinearLayoutManager(this@InboxActivity)
            itemAnimator = DefaultItemAnimator()
        }

        repository = NotificationDatabase.getInstance()
        // Starts empty; the first emission of the onStart subscription fills it.
        adapter = NotificationsAdapter(mutableListOf(), this)
        listView.adapter = adapter

        // Swiping an item to the left deletes it
        val swipeCallback = SwipeCallback(0, ItemTouchHelper.LEFT, this)
        // Drag flags are 0, so only left swipes are handled, and each one is reported to onSwiped.
        ItemTouchHelper(swipeCallback).attachToRecyclerView(listView)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        menuInflater.inflate(R.menu.menu_delete, menu)

        val deleteItem = menu.findItem(R.id.delete)

        // Setting color on delete icon
        val icon = deleteItem.icon
        // Tints the icon with background_white using SRC_ATOP, which keeps the icon's own alpha
        // shape.
        if (icon != null) {
            val color = ContextCompat.getColor(this, R.color.background_white)
            icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        }

        deleteItem.setOnMenuItemClickListener { onDeleteMenuClicked(it) }
        return true
    }

    // The list is not cleared here, so the screen changes only when the subscription emits. let {
    // true } reports the menu click as handled.
    private fun onDeleteMenuClicked(item: MenuItem) =
        DeleteInboxDialog()
            .apply {
                setOnConfirmListener(object : DeleteInboxDialog.OnConfirmListener {
                    override fun onConfirm() {
                        NotificationDatabase.getInstance().deleteAll()
                    }
                })
            }
            .show(supportFragmentManager, "DeleteInboxDialog")
            .let { true }

    // Paired with the dispose in onStop, so list updates arrive only while the screen is started.
    override fun onStart() {
        super.onStart()
        subscription = NotificationDatabase.getInstance()
            .observeAll()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { onNotificationsLoaded(it) }
    }

    override fun onStop() {
        // Disposes before flushing, so deletions made during the flush are not delivered to this
        // stopping screen.
        subscription?.dispose()

        // Execute pending deletion of swiped items
        pendingDeletionIds.forEach { NotificationDatabase.getInstance().deleteById(it) }
        pendingDeletionIds.clear()

        super.onStop()
    }

    override fun onDestroy() {
        // Repeats the flush for any ids added after onStop; usually the set is already empty here.
        pendingDeletionIds.forEach { NotificationDatabase.getInstance().deleteById(it) }
        pendingDeletionIds.clear()
        adapter?.release()
        super.onDestroy()
    }

    private fun onNotificationsLoaded(list: List<PushNotification>) {
        updateEmptyState(list)

        // Sorts newest id first; for example, ids 5, 9, 7 become 9, 7, 5. The mutable copy lets
        // swipes and result handling remove entries by index.
        notifications = list.sortedByDescending { it.notificationId }.toMutableList()
        adapter?.setItems(notifications)

        val notificationManager = NotificationManagerCompat.from(applicationContext)
        // Cancels id 0 and each listed notificationId, which clears the posted system
        // notifications for everything shown.
        notificationManager.cancel(0)
        list.forEach {
            notificationManager.cancel(it.notificationId)
        }
    }

    override fun onNotificationClick(notification: PushNotification, position: Int) {
        val detailIntent = Intent(this, MessageDetailActivity::class.java)
        detailIntent.apply {
            putExtra("notification", notification)
            putExtra("position", position)
        }
        RedApplication.log("event_inbox_detail")
        // The position extra lets the detail screen return which row to drop. onActivityResult
        // does not check this request code.
        startActivityForResult(detailIntent, 1)
        NotificationDatabase.getInstance().setRead(notification.id, true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            // The -1 default makes getOrNull return null when the extra is missing, so nothing is
            // removed; with null data, position is null and the block is skipped.
            val position = data?.getIntExtra("position", -1)
            if (position != null) {
                notifications.getOrNull(position) ?: return
                // Removes the row only from the screen; the database is not touched here.
                notifications.removeAt(position)
                adapter?.setItems(notifications)
                updateEmptyState(notifications)
            }
        }
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int, position: Int) {
        if (viewHolder !is NotificationsAdapter.ViewHolder) {
            return
        }

        // The row and its index are read before removeAt, because the holder's adapter position no
        // longer points at this row after removal.
        val deletedItem = notifications[viewHolder.adapterPosition]
        val position = viewHolder.adapterPosition

        adapter?.removeAt(viewHolder.adapterPosition)
        // Re-reads the adapter's items so that later index lookups use the same order as the
        // adapter.
        notifications = adapter?.getItems() ?: mutableListOf()
        // The row stays in the database until the snackbar is dismissed or the activity stops.
        markPendingDeletion(deletedItem.id)

        val snackbar = Snackbar.make(
            coordinatorLayout!!,
            resources.getString(R.string.message_deleted),
            Snackbar.LENGTH_LONG
        )
        // Undo puts the row back at the index it was removed from.
        snackbar.setAction(resources.getString(R.string.message_undo)) { view ->
            onUndoDelete(deletedItem, position, view)
        }
        snackbar.setActionTextColor(ContextCompat.getColor(RedApplication.getAppContext(), R.color.transantiago_primary))
        snackbar.addCallback(object : Snackbar.Callback() {
            // Runs on every dismissal, including after Undo. An undone id was already filtered
            // out, so its row stays. The set is not cleared here. A snackbar replaced by the next
            // swipe's leaves the deletions to that one, whose Undo still restores its row.
            override fun onDismissed(bar: Snackbar, event: Int) {
                if (event == DISMISS_EVENT_CONSECUTIVE) return
                pendingDeletionIds.forEach {
                    NotificationDatabase
                        .getInstance()
                        .deleteById(it)
                }
            }
        })
        snackbar.show()
    }

    private fun onUndoDelete(deletedItem: PushNotification, position: Int, view: View) {
        // Builds a new set without this id rather than removing it in place.
        pendingDeletionIds = pendingDeletionIds.filterTo(ArraySet<Int>()) { it != deletedItem.id }
        adapter?.restoreItem(deletedItem, position)
        notifications = adapter?.getItems() ?: mutableListOf()
        // Restoring the only row switches the screen from the empty view back to the full list.
        updateEmptyState(notifications)
    }

    private fun markPendingDeletion(id: Int) {
        pendingDeletionIds.add(id)
        // notifications is already updated by the caller, so swiping away the last row shows the
        // empty view.
        updateEmptyState(notifications)
    }

    private fun updateEmptyState(list: List<PushNotification>) {
        // Both flags come from the same check, so exactly one of inbox_full and inbox_empty is
        // visible.
        val shouldShowFull = !list.isEmpty()
        val shouldShowEmpty = list.isEmpty()

        val fullVisibility = if (shouldShowFull) View.VISIBLE else View.GONE
        val emptyVisibility = if (shouldShowEmpty) View.VISIBLE else View.GONE

        findViewById<View>(R.id.inbox_full).visibility = fullVisibility
        findViewById<View>(R.id.inbox_empty).visibility = emptyVisibility

        // Counts unread entries; for example, three items with one read give 2.
        var unreadCount = 0
        list.forEach {
            if (!it.isRead) {
                unreadCount++
            }
        }

        messageCountView?.text = unreadCount.formatMessageCount()
    }

    // The count selects the plural form and also fills the format argument.
    private fun Int.formatMessageCount() =
        resources.getQuantityString(R.plurals.numberOfMessages, this, this)
}
