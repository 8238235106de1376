/*
 * Drives one scripted run of the app from system properties. run() restores the kept storage,
 * starts StubServer on its kept port, and applies preferences, server config, sign-in, push and
 * card setup; it then builds each activity in turn, taps through it, and writes its picture and
 * texts. The taps list is shared by all screens and used up in order, so taps one screen cannot
 * take pass to the next. settle() is the only wait: it idles the main looper until the server and
 * image loads go quiet. Whatever happens, the server stops and the app's storage is saved to
 * target/start-device for the next run.
 */
package com.calsara.wiu

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.QueuedWork
import android.content.Context
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.location.Location
import android.location.LocationManager
import android.nfc.NfcAdapter
import android.os.Bundle
import android.os.Looper
import android.os.Parcelable
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cb.ServerConfig
import com.calsara.wiu.bip.indra.comms.server.GsonHelper
import com.calsara.wiu.pushNotifications.PushNotificationMessagingService
import com.calsara.wiu.splashScreen.DefaultDbTask
import com.calsara.wiu.stubs.AppStartRoutes
import com.calsara.wiu.stubs.StandInCard
import com.calsara.wiu.stubs.StandInReader
import com.calsara.wiu.stubs.StubServer
import com.google.firebase.messaging.RemoteMessage
import com.calsara.wiu.testing.texts
import com.google.gson.reflect.TypeToken
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import tc.BaseActivity
import java.io.File
import java.io.FileOutputStream
import java.io.Serializable
import java.time.Duration

/**
 * The start command (not a test): runs the app under Robolectric the way Android would. It starts
 * the stand-in server, lets Robolectric create RedApplication from the manifest, launches the
 * activity named by -Dstart.activity (default: the launcher) with the extras of -Dstart.extras,
 * runs the main looper until idle and writes each screen it reaches to target/screens/ as a PNG
 * and a text dump, following up to -Dstart.follow activities it starts next (default 1).
 * -Dstart.taps=id,id... taps those views, in order, on the screens that show them; id=text types the
 * text into that view (an EditText, or the edit boxes in it: one digit a box when there are several)
 * and id#n taps row n of that list.
 * The app's storage (preferences, database) is kept between runs in target/start-device, as on a
 * phone, with the stand-in server's port; -Dstart.fresh=true starts from a new install.
 *
 * mvn -q test -Dtest=StartCommand -Dsurefire.failIfNoSpecifiedTests=false \
 *     -Dstart.activity=.terms.TermsActivity -Dstart.extras='key=s:key,Metadata=i:2' -Dstart.follow=3
 *
 * Extras: name=s:text, name=i:int, name=d:double, name=b:boolean, and name=p:<class>:<json> for a
 * Parcelable or Serializable model built from JSON (a JSON array gives a list of Parcelables).
 * -Dstart.prefs sets default preferences before the start, in the same form (strings, booleans).
 * -Dstart.account=email:password signs in before the start (the stand-in server makes new accounts).
 * -Dstart.push='type=1,title=...,body=...' delivers a push message (its data) to the app's messaging
 * service before the first screen.
 * -Dstart.config=flag=true,campaign=C001 sets the stand-in server's remote config: feature flags,
 * and a campaign running now.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartCommand {

    @Test
    fun run() {
        // Robolectric has already created RedApplication from the manifest before run() starts, so
        // later storage changes must reach an app that is already running.
        val app = RuntimeEnvironment.getApplication()
        // Deleting the kept storage first also removes the port file, so keptPort returns 0 and
        // restoreDevice finds nothing to copy.
        if (System.getProperty("start.fresh") == "true") device.deleteRecursively()
        // If the kept port is already taken, the server starts without it, and URLs stored by the
        // previous run then point to the old port.
        val server = try { StubServer.startAll(keptPort()) } catch (e: java.net.BindException) { StubServer.startAll() }
        try {
            // Set before any screen is built, so every request the app makes goes to this server.
            ServerConfig.getInstance().baseUrl = server.baseUrl()
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            // Emptied on each run, so target/screens holds only this run's files.
            val out = File("target/screens").apply { deleteRecursively(); mkdirs() }
            // Restored after the server starts and before preferences are set, so -Dstart.prefs
            // overrides stored values.
            restoreDevice(app)

            // Parsed in the same way as intent extras. A b: value is stored as a boolean and any
            // other type as its text, so "a=b:true,n=i:3" stores true and "3".
            extras(System.getProperty("start.prefs", ""))?.let { prefs ->
                val editor = RedApplication.getDefaultPreferences().edit()
                prefs.keySet().forEach { key ->
                    when (val value = prefs.get(key)) {
                        is Boolean -> editor.putBoolean(key, value)
                        else -> editor.putString(key, value.toString())
                    }
                }
                // commit writes synchronously, so the values are in place before the first screen
                // reads them.
                editor.commit()
            }
            // Each entry is key=value. Any key other than campaign is a feature flag, which is
            // true only when the text is true, in any case.
            System.getProperty("start.config", "").split(',').filter { it.contains('=') }.forEach { entry ->
                val (key, value) = entry.split('=')
                val config = server.state(AppStartRoutes.State::class.java)
                val now = System.currentTimeMillis()
                // The campaign runs from one minute before now until 86,400,000 ms (24 hours)
                // after, so it is current for the whole run.
                if (key == "campaign") config.campaigns.add(AppStartRoutes.Campaign(value, now - 60_000, now + 86_400_000, "#1B5E9B"))
                else config.features[key] = value.toBoolean()
            }
            // -Dstart.account=email:password signs in with the app's own sign-in call first.
            System.getProperty("start.account", "").takeIf { it.contains(':') }?.let { account ->
                val login = cb.ApiClient.getInstance().create(fb.AccountService::class.java)
                    .login(ab.LoginData(account.substringBefore(':'), account.substringAfter(':'))).execute().body()!!
                // Saves the email and token the server returned, together with the nickname, as
                // the stored account. The sign-in above splits at the first ':' only, so
                // "user:pa:ss" signs in as user with password pa:ss. A failed sign-in leaves
                // body() null, and the !! ends the run.
                nc.AccountStore().save(pc.Account.Credentials(login.email, login.token), login.nickname)
            }
            // An empty property means the package's launcher activity is used.
            val name = System.getProperty("start.activity", "").ifEmpty { launcher(app.packageName) }
            // A name starting with '.' is relative to the package: ".terms.TermsActivity" becomes
            // the package name followed by that text.
            var intent: Intent? = Intent(app, Class.forName(qualified(app.packageName, name)))
            if (intent!!.component!!.className != "com.calsara.wiu.splashScreen.SplashScreenActivity") {
                // The splash loads the seed and marks the app ready; other screens start after it.
                DefaultDbTask.seed(app)
                RedApplication.setReady()
            }
            // Extras go on this intent. A service started by -Dstart.service reuses the same
            // intent, so it receives them too.
            extras(System.getProperty("start.extras", ""))?.let { intent.putExtras(it) }
            System.getProperty("start.push", "").takeIf { it.isNotBlank() }?.let { push ->
                val data = push.split(Regex(",(?=[A-Za-z_]+=)")).associate { it.substringBefore('=') to it.substringAfter('=') }
                // The message goes straight to onMessageReceived of a service Robolectric builds,
                // before any screen is created.
                Robolectric.setupService(PushNotificationMessagingService::class.java)
                    .onMessageReceived(RemoteMessage.Builder("start@fcm.googleapis.com").setMessageId("start-1").setData(data).build())
            }
            // Screens 0 through follow are shown, so the default of 1 covers the first screen and
            // one screen it starts.
            val follow = System.getProperty("start.follow", "1").toInt()
            // One list serves the whole run; each tap is removed once it has been done.
            val taps = System.getProperty("start.taps", "").split(',').filter { it.isNotBlank() }.toMutableList()
            // Only built here; the card is presented later, on the first screen.
            val card = standInCard(System.getProperty("start.card", ""))
            // -Dstart.service runs first; -Dstart.action then sends that action of its notification.
            val service = System.getProperty("start.service")?.let { RunningService(server, intent!!.setClassName(app, qualified(app.packageName, it))) }
            // With a service, the first screen is whatever start.action opens. Without
            // start.action, intent becomes null and no screen is built.
            if (service != null) intent = System.getProperty("start.action")?.let { service.action(it) }

            for (screen in 0..follow) {
                // A null intent, or one with no component, ends the loop.
                val activity = Robolectric.buildActivity(Class.forName(intent?.component?.className ?: break) as Class<Activity>, intent)
                    .setup().get()
                // Presented after setup, so the first screen has already resumed and can receive
                // the tag or the reader.
                if (screen == 0) card?.invoke()
                // The decor view is passed only here, so only the first wait also covers images
                // that are still loading.
                settle(server, card != null, activity.window.decorView)
                // The texts after each tap; a screen that is left (finished, or covered by the next) takes no more.
                val steps = StringBuilder()
                // Tapping stops when the screen finishes or starts another; any remaining taps
                // wait for the next screen.
                while (taps.isNotEmpty() && !activity.isFinishing && shadowOf(activity).peekNextStartedActivity() == null) {
                    // The id is the text before the first '=' or '#': "pin=1234" gives pin and
                    // "list#2" gives list.
                    val id = taps[0].split('=', '#')[0]
                    // A dialog shown over the screen takes the taps (its buttons are android:id/button1...).
                    val view = (shownDialog()?.window ?: activity.window).decorView
                        .findViewById<View>(activity.resources.getIdentifier(id, "id", app.packageName)) ?: break
                    // Counted before the tap, so only a toast that the tap raises gets reported.
                    val toasts = ShadowToast.shownToastCount()
                    when {
                        taps[0].startsWith("$id=") -> type(view, taps[0].substringAfter('='))
                        taps[0].startsWith("$id#") -> tapRow(view, taps[0].substringAfter('#').toInt())
                        else -> view.performClick()
                    }
                    // Advances the looper's clock by one second, so posts delayed up to that long
                    // also run.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                    // Then waits again for the requests the tap started.
                    settle(server, card != null)
                    // Drawn only for the effect of drawing; the bitmap is discarded.
                    render(activity)
                    // The tap is removed only after it has run, and the log names it by its full
                    // spec.
                    steps.append("after ").append(taps.removeAt(0)).append(":\n")
                    screenTexts(activity).forEach { steps.append("  ").append(it).append('\n') }
                    // A toast is reported only when the count has grown since the tap.
                    if (ShadowToast.shownToastCount() > toasts) steps.append("  toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n')
                }
                // Reading nextStartedActivity also removes it from Robolectric's record, unlike
                // the peek used in the loop.
                val next = shadowOf(activity).nextStartedActivity
                write(out, screen, activity, next, steps)
                println("Screen ${screen + 1}: ${activity.javaClass.name}" + (next?.let { " -> ${it.component?.className ?: it}" } ?: ""))
                // An intent with no component is still written out, but it ends the run.
                intent = next?.takeIf { it.component != null } ?: break
            }
            // Without -Dstart.service, the GPS fixes go to the service the screens started.
            (service ?: System.getProperty("start.locations")?.let { shadowOf(app).nextStartedService?.let { RunningService(server, it) } })
                ?.run { System.getProperty("start.locations", "").split(';').filter { it.isNotBlank() }.forEach(::fix); write(out) }
        } finally {
            // Placed in finally, so a failed run still stops the server and keeps the storage it
            // changed.
            server.stop()
            saveDevice(app, server)
        }
    }

    /**
     * Holds the app's kept storage and the server's last port, under the build directory.
     */
    private val device = File("target/start-device")

    /** The stand-in keeps its address while the device storage is kept, as a phone's server does: URLs the app stored still answer. */
    private fun keptPort() = File(device, "port").takeIf { it.isFile }?.readText()?.toInt() ?: 0

    /**
     * With nothing kept yet (a first run, or start.fresh), the new install is left as it is.
     */
    private fun restoreDevice(app: Application) {
        if (!device.isDirectory) return
        // overwrite replaces the files the freshly created app has already written.
        device.copyRecursively(app.dataDir, overwrite = true)
        // Preferences already loaded by RedApplication.onCreate read their files again.
        File(device, "shared_prefs").list()?.forEach { app.getSharedPreferences(it.removeSuffix(".xml"), Context.MODE_MULTI_PROCESS) }
    }

    /**
     * The kept copy is rebuilt from the app's shared_prefs and databases folders only.
     */
    private fun saveDevice(app: Application, server: StubServer) {
        // Waits for pending apply() writes, so the preferences files on disk are current before
        // they are copied.
        QueuedWork.waitToFinish()
        device.deleteRecursively()
        listOf("shared_prefs", "databases").map { File(app.dataDir, it) }.filter { it.isDirectory }
            .forEach { it.copyRecursively(File(device, it.name)) }
        // mkdirs runs first because neither folder may exist. The port is read from the server's
        // base URL.
        File(device.apply { mkdirs() }, "port").writeText(java.net.URI(server.baseUrl()).port.toString())
    }

    /** A started service, bound as Android binds it; its posted notifications are written after each step. */
    private inner class RunningService(private val server: StubServer, private val intent: Intent) {
        private val app = RuntimeEnvironment.getApplication()
        /**
         * The notification log: one section per step, written out by write().
         */
        private var text = ""

        init {
            // Seeds the database here because the service runs without the splash screen.
            DefaultDbTask.seed(app)
            // Gives the telephony service a SIM operator name for any code that reads it.
            shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimOperatorName("entel")
            // Created and started once with start id 1, the way startService does it.
            val service = Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>, intent)
                .create().startCommand(0, 1).get()
            // Registers the service's binder for its component, so a bindService call from a
            // screen gets this instance.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent().setComponent(intent.component), intent.component, service.onBind(intent))
            step("start")
        }

        private fun step(name: String) {
            // Waits for the server first, so notifications posted after a response are included.
            settle(server)
            // Sorted by id for a stable order. Each notification's texts go on one line, with " |
            // " in place of line breaks.
            text += "== $name\n" + app.getSystemService(NotificationManager::class.java).activeNotifications.sortedBy { it.id }
                .joinToString("") { "${it.id}: ${it.notification.texts(app).replace("\n", " | ")}\n" }
        }

        /** Sends the action of that title of its notifications, as a tap on it does; returns the activity it starts. */
        fun action(title: String): Intent? {
            // first() throws when no notification has an action with that title; send() fires the
            // action's PendingIntent.
            app.getSystemService(NotificationManager::class.java).activeNotifications.flatMap { it.notification.actions.orEmpty().toList() }
                .first { it.title.toString() == title }.actionIntent.send()
            // Returns the activity the action started, or null when it started none.
            return shadowOf(app).nextStartedActivity
        }

        fun fix(fix: String) {
            // A position is "lat,lon": "1.5,2.5" gives latitude 1.5 and longitude 2.5.
            val (lat, lon) = fix.split(',').map(String::toDouble)
            shadowOf(app.getSystemService(LocationManager::class.java))
                .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lon })
            // Each position adds a section, so the log shows the notifications after every one.
            step("fix $fix")
        }

        fun write(out: File) {
            // Named after the service's simple class name and written next to the screens.
            File(out, intent.component!!.className.substringAfterLast('.') + ".txt").writeText(text)
            print(text)
        }
    }

    /** Types the text into the view: an EditText, or the edit boxes in it, one character a box when there are several. */
    private fun type(view: View, text: String) {
        // With several boxes the text must be no longer than the number of boxes; "1234" fills
        // four boxes, one digit each.
        val boxes = editTexts(view)
        if (boxes.size == 1) boxes[0].setText(text) else text.forEachIndexed { i, c -> boxes[i].setText(c.toString()) }
    }

    /**
     * Collected depth-first, so the boxes are filled in layout order.
     */
    private fun editTexts(view: View): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { editTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Taps row n of a list (or of any layout of rows) as a finger does: the row's click, or the list's item click. */
    private fun tapRow(list: View, n: Int) {
        // A RecyclerView row must be bound, or the !! fails. A ListView has children only for its
        // visible rows, so row 5 with first visible 3 is child 2. Other layouts use child n
        // directly.
        val row = if (list is RecyclerView) list.findViewHolderForAdapterPosition(n)!!.itemView
        else (list as ViewGroup).getChildAt(n - ((list as? ListView)?.firstVisiblePosition ?: 0))
        // A ListView row without its own listener is tapped through the list, so its
        // OnItemClickListener runs with position n and the adapter's id.
        if (list is ListView && !row.hasOnClickListeners()) list.performItemClick(row, n, list.adapter.getItemId(n)) else row.performClick()
    }

    private fun launcher(packageName: String): String {
        // first() throws when the package declares no launcher activity.
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName)
        return RuntimeEnvironment.getApplication().packageManager.queryIntentActivities(main, 0)
            .first().activityInfo.name
    }

    private fun qualified(packageName: String, name: String) = if (name.startsWith(".")) packageName + name else name

    /**
     * -Dstart.card=<nfc|usb>:<number>:<balance>: a stand-in bip! card, tapped on the phone (nfc) or on
     * a USB reader plugged in (usb) once the first screen runs, which this returns.
     */
    private fun standInCard(spec: String): (() -> Unit)? {
        if (spec.isEmpty()) return null
        // Exactly three ':' parts are read: "nfc:1234567890:1500" is number 1234567890 with a
        // balance of 1500. Fewer parts throw, and extra parts are ignored.
        val (how, number, balance) = spec.split(':')
        val app = RuntimeEnvironment.getApplication()
        val card = StandInCard.issued(number, balance.toInt())
        // NFC is declared before the first screen so BaseNfcActivity finds an adapter; this is
        // done for usb cards as well.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        return {
            // Any mode other than usb taps the card on the phone's NFC.
            if (how == "usb") StandInReader().plugIn(app, card)
            else shadowOf(NfcAdapter.getDefaultAdapter(app)).dispatchTagDiscovered(card.tag())
        }
    }

    /**
     * Idles the main looper until the server has had no request for 300 ms (10 s at most). With a
     * stand-in card the clock runs too, 100 ms a turn, for the readers' timers, and the quiet must
     * last 1 s, for the NFC readers' threads. Images Glide loads into the views (the campaign splash's)
     * are shown first.
     */
    private fun settle(server: StubServer, clock: Boolean = false, views: View? = null) {
        // Waits at most ten seconds of wall time, however busy the server stays.
        val end = System.currentTimeMillis() + 10_000
        var quietSince = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            // With the clock, each turn also advances time by 100 ms so timers fire; without it,
            // only work already due runs.
            if (clock) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) else shadowOf(Looper.getMainLooper()).idle()
            // Requests in flight, or images still loading, restart the quiet period.
            if (server.inFlight() > 0 || views?.let(::glideLoading) == true) quietSince = System.currentTimeMillis()
            // The quiet period must last 3000 ms with the clock and 300 ms without it.
            if (System.currentTimeMillis() - quietSince >= if (clock) 3000 else 300) break
            // Sleeping lets the server and reader threads run between turns.
            Thread.sleep(20)
        }
        // One last idle runs whatever the final responses posted.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Glide keeps a view's running request in a tag. Any view in the tree that is still loading
     * counts.
     */
    private fun glideLoading(view: View): Boolean =
        (view.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag) as? com.bumptech.glide.request.Request)?.isRunning == true ||
            view is ViewGroup && (0 until view.childCount).any { glideLoading(view.getChildAt(it)) }

    private fun extras(spec: String): Bundle? {
        if (spec.isBlank()) return null
        val bundle = Bundle()
        // Splits only at commas followed by key=<type>:, so commas inside a value or in JSON stay:
        // "a=s:x,y,b=i:2" gives a = "x,y" and b = 2.
        for (entry in spec.split(Regex(",(?=[A-Za-z_][\\w.]*=[sidbp]:)"))) {
            val key = entry.substringBefore('=')
            val value = entry.substringAfter('=')
            // Skips the type letter and its ':'. A type letter that is not known adds nothing.
            val text = value.substring(2)
            when (value[0]) {
                's' -> bundle.putString(key, text)
                'i' -> bundle.putInt(key, text.toInt())
                'd' -> bundle.putDouble(key, text.toDouble())
                'b' -> bundle.putBoolean(key, text.toBoolean())
                'p' -> {
                    // The class is the text before the first ':' and the JSON is the rest. A
                    // leading '.' makes the class relative to the app's package.
                    val type = Class.forName(qualified(RuntimeEnvironment.getApplication().packageName, text.substringBefore(':')))
                    // A JSON array is read as an ArrayList of that class.
                    if (text.substringAfter(':').startsWith("[")) {
                        // A JSON array: a list of Parcelable models.
                        bundle.putParcelableArrayList(key, GsonHelper.gson.fromJson(text.substringAfter(':'), TypeToken.getParameterized(ArrayList::class.java, type).type))
                    } else when (val model = GsonHelper.gson.fromJson(text.substringAfter(':'), type)) {
                        is Parcelable -> bundle.putParcelable(key, model)
                        is Serializable -> bundle.putSerializable(key, model)
                        else -> error("$type is neither Parcelable nor Serializable")
                    }
                }
            }
        }
        return bundle
    }

    private fun write(out: File, screen: Int, activity: Activity, next: Intent?, steps: CharSequence) {
        // Files are numbered from 1 with two digits: screen 0 showing TermsActivity gives
        // 01-TermsActivity.png and 01-TermsActivity.txt.
        val base = File(out, String.format("%02d-%s", screen + 1, activity.javaClass.simpleName))
        // No PNG is written when the window has no size.
        render(activity)?.let { bitmap -> FileOutputStream("$base.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val text = StringBuilder()
        text.append("activity: ").append(activity.javaClass.name).append('\n')
        // The screens on tc.BaseActivity show titleView as the bar's title.
        text.append("title: ").append((activity as? BaseActivity)?.titleView?.text ?: activity.title).append('\n').append(steps)
        text.append("texts:\n")
        screenTexts(activity).forEach { text.append("  ").append(it).append('\n') }
        // Shows the next activity's class, the intent's text when it has no component, or "-".
        text.append("next: ").append(next?.component?.className ?: next?.toString() ?: "-").append('\n')
        next?.extras?.let { extras(text, it) }
        // A finished screen also records its result code and result extras.
        if (activity.isFinishing) {
            text.append("finished, result: ").append(shadowOf(activity).resultCode).append('\n')
            shadowOf(activity).resultIntent?.extras?.let { extras(text, it) }
        }
        File("$base.txt").writeText(text.toString())
    }

    /** Draws the screen as a frame does: what moves on when drawn (a pager's scroll) moves on. */
    private fun render(activity: Activity): Bitmap? {
        val decor = activity.window.decorView
        // A window that has not been laid out yet has no size to draw.
        if (decor.width <= 0 || decor.height <= 0) return null
        return Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888).also { decor.draw(Canvas(it)) }
    }

    /**
     * Keys are sorted so the output is the same from run to run.
     */
    private fun extras(text: StringBuilder, extras: Bundle) =
        extras.keySet().sorted().forEach { text.append("  ").append(it).append(" = ").append(extras.get(it)).append('\n') }

    /**
     * Only the latest dialog counts, and only while it is still showing.
     */
    private fun shownDialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** The visible texts of the screen, then those of a dialog shown over it. */
    private fun screenTexts(activity: Activity) =
        visibleTexts(activity.window.decorView) + shownDialog()?.window?.let { visibleTexts(it.decorView).map { text -> "dialog: $text" } }.orEmpty()

    private fun visibleTexts(view: View): List<String> {
        // A view that is hidden, or has no part on screen, is skipped together with all its
        // children.
        if (!view.isShown || !view.getGlobalVisibleRect(Rect())) return emptyList()
        val texts = mutableListOf<String>()
        // Line breaks become spaces so each text stays on one line; blank texts are dropped.
        if (view is TextView && !view.text.isNullOrBlank()) texts.add(view.text.toString().replace('\n', ' '))
        // Children are visited in order, so the texts follow the view tree depth-first.
        if (view is ViewGroup) (0 until view.childCount).forEach { texts.addAll(visibleTexts(view.getChildAt(it))) }
        return texts
    }
}
