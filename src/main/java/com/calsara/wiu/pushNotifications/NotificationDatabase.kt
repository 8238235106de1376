/*
 * Wraps the push DAO with a change stream. Each write method calls the DAO, then emits on a
 * serialized PublishSubject, and observeAll maps every emission to a fresh getAll query. One
 * instance is built lazily on the app context.
 */
package com.calsara.wiu.pushNotifications

import com.calsara.wiu.RedApplication
import com.calsara.wiu.database.room.AppDatabase
import i9.PushNotificationDao
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** The store of push messages, in the app database. Calls are synchronous; every write here is announced to observeAll. */
class NotificationDatabase(private val dao: PushNotificationDao) {

    /**
     * toSerialized keeps emissions from writes on different threads from overlapping.
     */
    private val changes = PublishSubject.create<Unit>().toSerialized()

    /** Stores an unread message and returns its row id. */
    fun insert(type: Int, title: String?, sender: String?, subtitle: String?, body: String?, messageId: String?, date: String?): Long =
        dao.insert(PushNotification(type = type, title = title, sender = sender, subtitle = subtitle, body = body, messageId = messageId, date = date))
            .also { changes.onNext(Unit) }

    /** All rows on subscribe and again after each write. */
    fun observeAll(): Observable<List<PushNotification>> = changes.startWith(Unit).map { dao.getAll() }

    fun deleteById(id: Int) {
        dao.deleteById(id)
        changes.onNext(Unit)
    }

    fun deleteAll() {
        dao.deleteAll()
        changes.onNext(Unit)
    }

    fun setRead(id: Int, read: Boolean) {
        dao.setRead(id, read)
        changes.onNext(Unit)
    }

    companion object Instance {
        private val database by lazy { NotificationDatabase(AppDatabase.getDatabase(RedApplication.getAppContext()).pushNotificationDao) }

        @JvmStatic
        fun getInstance(): NotificationDatabase = database
    }
}
