/*
 * Launch screen that runs every startup task, gathers their results, and then opens the
 * onboarding, fare-benefit onboarding or main screen. Each registration in addStartupTask or
 * addResultHandler increments pendingTasks, and each onTaskComplete decrements it and merges its
 * payload into taskExtras. Navigation happens when the count reaches zero, or in onStart if the
 * screen was stopped at that moment. Activity and permission results are broadcast to every result
 * handler, which are DefaultDbTask plus all startup tasks. A five-second timer reveals the loading
 * view, and notification channels are created on Android O and later.
 */
package com.calsara.wiu.splashScreen

import logging.Logger
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.signature.ObjectKey
import cc.FirstStartupTask
import cc.SeventhStartupTask
import cc.SixthStartupTask
import com.calsara.wiu.MainActivity
import com.calsara.wiu.R
import com.calsara.wiu.RedApplication
import com.calsara.wiu.onboarding.OnboardingActivity
import com.calsara.wiu.onboarding.fareBenefit.FareBenefitOnboardingActivity
import e9.CampaignManager
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit
import tc.FareBenefitConfig

@Suppress("DEPRECATION")
class SplashScreenActivity : AppCompatActivity(), SplashTask.Listener {

    /**
     * Holds the launch extras plus every task payload and is handed to the next screen; putAll
     * lets a later payload overwrite an earlier key.
     */
    private val taskExtras = Bundle()
    /**
     * Filled in completion order and logged once, at navigation time.
     */
    private val taskMetadataList = mutableListOf<String>()

    private var resultHandlers = mutableListOf<SplashTask>()
    private var startupTasks = mutableListOf<SplashTask>()
    private var timeoutDisposable: Disposable? = null

    private lateinit var startTime: Date

    private lateinit var endTime: Date
    private var paused = false
    /**
     * Set when the last task finishes while the screen is stopped; onStart then performs the
     * navigation.
     */
    private var pendingNavigation = false
    /**
     * Tasks registered but not yet reported. Eight addStartupTask calls plus DefaultDbTask make 9,
     * so navigation follows the ninth onTaskComplete.
     */
    private var pendingTasks = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val campaign = CampaignManager.getCampaign()?.splash
        var statusBarColorId = R.color.transantiago_primary

        // The campaign layout is used only when the manager is active and the campaign has splash
        // data. Its backgroundColor must be a colour string Color.parseColor accepts, or it
        // throws.
        if (CampaignManager.isActive && campaign != null) {
            setContentView(R.layout.activity_splash_campaign)
            statusBarColorId = R.color.background_black
            val view = findViewById<View>(R.id.background)
            val imageView = findViewById<ImageView>(R.id.logo)

            view.setBackgroundColor(Color.parseColor(campaign.backgroundColor))
            val request = Glide.with(this)
                .load(campaign.imageUrl)
                .signature(ObjectKey("campaign.splash.image"))
            request.into(imageView)
        } else {
            setContentView(R.layout.activity_splash)
        }

        startupTasks = mutableListOf()
        resultHandlers = mutableListOf()

        val loadingView = findViewById<View>(R.id.loading_view)

        val progressBar = findViewById<ProgressBar>(R.id.indeterminateBar)

        val color = ContextCompat.getColor(this, statusBarColorId)

        // The spinner takes the colour picked above, primary normally or black in campaign mode.
        progressBar.indeterminateDrawable.setColorFilter(
            color, PorterDuff.Mode.SRC_IN)
        progressBar.isIndeterminate = true
        progressBar.animate()

        pendingTasks = 0

        //create tasks
        val initialTask = FirstStartupTask(this, this)
        // DefaultDbTask counts toward pendingTasks and receives result callbacks, but
        // runStartupTasks never runs it; it is linked to the first task instead.
        val defaultDb = DefaultDbTask(this, this)
        defaultDb.link(initialTask)
        addStartupTask(initialTask)
        addResultHandler(defaultDb)

        addStartupTask(SecondStartupTask(this, this))

        addStartupTask(ThirdStartupTask(this, this))
        addStartupTask(FourthStartupTask(this, this))
        addStartupTask(FifthStartupTask(this, this))

        addStartupTask(SixthStartupTask(this, this))

        addStartupTask(SeventhStartupTask(this, this))
        addStartupTask(EighthStartupTask(this, this))

        // Hidden until the timeout below fires.
        loadingView.visibility = View.GONE

        // Show the loading view if the tasks are still running after five seconds
        timeoutDisposable = Completable.create { emitSignal(it) }
            .delay(5000, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe { showView(loadingView) }

        // Pass launch extras on to the next screen
        if (intent.extras != null && intent.hasExtra("key")) {
            // Copied into taskExtras so it reaches the next screen; a task payload with the same
            // key overwrites it.
            val key = intent.getStringExtra("key")
            taskExtras.putString("key", key)
        }

        if (intent.extras != null && intent.hasExtra("Metadata")) {
            Logger.log("Splash got extra")
            // hasExtra was checked above, so the default 0 is used only if the extra holds
            // something other than an int.
            val metadata = intent.getIntExtra("Metadata", 0)
            taskExtras.putInt("Metadata", metadata)
        } else {
            Logger.log("Splash has NO extra")
        }

        // Done after all registrations, so the handlers are DefaultDbTask followed by the startup
        // tasks in registration order.
        resultHandlers.addAll(startupTasks)

        runStartupTasks()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from API 26; re-creating an existing channel ID
            // does not reset the user's settings.
            createNotificationChannels()
        }
    }

    private fun addResultHandler(handler: SplashTask) {
        pendingTasks++
        resultHandlers.add(handler)
    }

    private fun addStartupTask(task: SplashTask) {
        pendingTasks++
        startupTasks.add(task)
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private fun createNotificationChannels() {
        // Create channel to show notifications.
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        //region Transantiago status channel
        val tripStatusName = "Notificaciones de estado de viaje"
        val tripStatusChannel = NotificationChannel(
            RedApplication.tripChannelId,
            tripStatusName,
            NotificationManager.IMPORTANCE_LOW
        )
        tripStatusChannel.setShowBadge(false)
        // A zero pattern with vibration turned off keeps trip-status updates silent on top of
        // IMPORTANCE_LOW.
        tripStatusChannel.vibrationPattern = longArrayOf(0)
        tripStatusChannel.enableVibration(false)
        tripStatusChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        notificationManager.createNotificationChannel(tripStatusChannel)
        //endregion

        //region Arrival reminder channel
        val arrivalReminderName = "Notificaciones de aviso de llegada a destino"
        val arrivalReminderChannel = NotificationChannel(
            RedApplication.arrivalChannelId,
            arrivalReminderName,
            NotificationManager.IMPORTANCE_HIGH
        )
        arrivalReminderChannel.setShowBadge(false)
        // The pattern alternates an off time and an on time in milliseconds: wait 200, buzz 500,
        // three times, about 2100 ms in total.
        arrivalReminderChannel.vibrationPattern = longArrayOf(200, 500, 200, 500, 200, 500)
        arrivalReminderChannel.enableVibration(true)
        arrivalReminderChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        notificationManager.createNotificationChannel(arrivalReminderChannel)
        //endregion

        //region Push channel
        val pushReminderName = "Notificaciones de noticias de Red"
        val pushReminderChannel = NotificationChannel(
            RedApplication.pushChannelId,
            pushReminderName,
            NotificationManager.IMPORTANCE_DEFAULT
        )
        pushReminderChannel.setShowBadge(false)
        pushReminderChannel.enableVibration(true)
        pushReminderChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        notificationManager.createNotificationChannel(pushReminderChannel)
        //endregion

    }

    override fun onStart() {
        super.onStart()
        paused = false

        // Performs the navigation that onTaskComplete deferred while the screen was stopped.
        if (pendingNavigation == true) {
            navigateToNext()
        }
    }

    override fun onStop() {
        super.onStop()
        // While stopped, a completion only sets pendingNavigation, so the next screen isn't
        // started from the background.
        paused = true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every handler sees every result, so each must filter on requestCode itself.
        for (handler in resultHandlers) {
            handler.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        for (handler in resultHandlers) {
            handler.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    private fun navigateToNext() {

        logStartupTime()
        val intent: Intent

        // Earlier checks win: if onboarding is unfinished, OnboardingActivity opens even when the
        // fare-benefit onboarding is enabled and also unfinished.
        if (!RedApplication.defaultPreferences.getBoolean(getString(R.string.onboarding_finished), false)) {
            intent = Intent(this, OnboardingActivity::class.java)
        } else if (FareBenefitConfig.isEnabled() &&
            !RedApplication.defaultPreferences.getBoolean(getString(R.string.fare_benefit_onboarding_finished), false)) {

            intent = Intent(this, FareBenefitOnboardingActivity::class.java)
        } else {
            intent = Intent(this, MainActivity::class.java)
        }

        // Cancels the pending loading-view timer so it cannot fire on a finishing screen.
        timeoutDisposable?.dispose()
        timeoutDisposable = null
        intent.putExtras(taskExtras)
        startActivity(intent)
        finish()
    }

    private fun runStartupTasks() {
        startTime = Calendar.getInstance().time

        // Tasks start in list order; each reports back through onTaskComplete, possibly later.
        for (task in startupTasks) {
            task.run()
        }
    }

    override fun onTaskComplete(payload: Bundle) {
        // Each registered task is expected to call back exactly once for the count to reach zero.
        pendingTasks--

        taskExtras.putAll(payload)
        val taskMetadata = payload.getString("taskMetadata")
        if (taskMetadata != null) {
            taskMetadataList.add(taskMetadata)
        }

        if (pendingTasks == 0) {
            // Set before navigateToNext, so logStartupTime always has both timestamps.
            endTime = Calendar.getInstance().time
            if (paused) {
                pendingNavigation = true
            } else {
                navigateToNext()
            }
        }
    }

    private fun showView(view: View) {
        view.visibility = View.VISIBLE
    }

    private fun emitSignal(emitter: CompletableEmitter) {
        emitter.onComplete()
    }

    private fun logStartupTime() {
        val diff = endTime.time - startTime.time
        // toSeconds truncates, so 4999 ms is logged as 4 seconds.
        val totalTime = TimeUnit.MILLISECONDS.toSeconds(diff)
        RedApplication.logEvent(
            "splash_start_tasks",
            mapOf(
            "totalTime" to totalTime.toString(),
            "metadata" to taskMetadataList.toString())
        )
    }
}
