/*
 * Application subclass that sets up process-wide state when the app starts and exposes it to the
 * rest of the app through static members. onCreate installs a global RxJava error handler, stores
 * the application context and default preferences, creates the analytics tracker with the current
 * user id, starts Mapbox and then runs Startup.init. The static helpers read what onCreate stored:
 * logEvent and reportError use tracker, and getDefaultPreferences uses appContext. Both fields are
 * only assigned in onCreate, so callers of those helpers depend on it having run. The memory
 * callbacks pass low-memory signals on to Glide's image cache.
 */
package com.calsara.wiu;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.mapbox.mapboxsdk.Mapbox;

import config.ClientInfo;

import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;

import java.io.IOException;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.util.Map;

import analytics.AnalyticsTracker;

import base.BaseApplication;

import identity.UserIdentity;

import device.DeviceInfo;

import events.DefaultEventLogger;
import events.EventLogger;

import logging.Logger;

import startup.Startup;

public class RedApplication extends BaseApplication {

    /**
     * Assigned only in onCreate, so it is null until the application has been created.
     */
    private static Context appContext;
    private static boolean loggingDisabled;
    /**
     * Public and writable from anywhere; onCreate fills it once, while getDefaultPreferences looks
     * the preferences up again on each call.
     */
    public static SharedPreferences defaultPreferences;
    private static AnalyticsTracker tracker;
    /**
     * Built when the class loads, so unlike tracker it exists before onCreate.
     */
    private static EventLogger logSink = new DefaultEventLogger();
    /**
     * Only setReady assigns it, and no code here sets it back to false.
     */
    private static boolean ready = false;

    public static String  tripChannelId = "TRIP_CHANNEL_ID";
    public static String  arrivalChannelId = "ARRIVAL_CHANNEL_ID";
    public static String  pushChannelId = "PUSH_CHANNEL_ID";
    public static String apiVersion = "v1";
    public static String featureFareBenefit = "feature_fare_benefit";

    /**
     * Writes to Logcat under the tag "RedApplication" and then sends the same text as an event
     * name with no parameters, so each call here also reaches the tracker and logSink.
     */
    public static void log(String message) {
        Log.d("RedApplication", message);
        logEvent(message, null);
    }

    /**
     * Sends the same name and params to the tracker first and then to logSink; when
     * loggingDisabled is true, neither receives the event.
     */
    public static void logEvent(final String name, final Map<String, String> params) {
        if(!loggingDisabled) {
            tracker.logEvent(name, params);
            logSink.logEvent(name, params);
        }
    }


    public static Context getAppContext() {
        return appContext;
    }

    public static SharedPreferences getDefaultPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(getAppContext());
    }

    /**
     * Builds a new ClientInfo on every call from the current device and user values, so later
     * changes show up in the next config.
     */
    public static ClientInfo createConfig() {
        ClientInfo configuration = new ClientInfo();
        configuration.setAppVersion(DeviceInfo.getAppVersion());
        configuration.setUserId(UserIdentity.getUserId());
        configuration.setOsVersion(DeviceInfo.getOsVersion());
        configuration.setDeviceModel(DeviceInfo.getDeviceModel());

        configuration.setLanguage(DeviceInfo.getLanguage());
        configuration.setTimeZone(DeviceInfo.getTimeZone());

        return configuration;
    }

    /**
     * The prefix test is case-sensitive: manufacturer "ABC" with model "ABC X1" gives "ABC X1",
     * but manufacturer "abc" with the same model gives "ABC ABC X1".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if(model.startsWith(manufacturer)) {
            return model.toUpperCase();
        } else {
            return manufacturer.toUpperCase() + " " + model;
        }
    }

    /**
     * On API 23 and above, the master key is requested explicitly as an AES-GCM key under the
     * default alias, with no padding and the default size; below API 23 no spec is set. Preference
     * names are encrypted with deterministic AES256-SIV, so the same name always maps to the same
     * stored key, and values use AES256-GCM. Keystore or file failures surface as the declared
     * exceptions.
     */
    public static SharedPreferences createEncryptedPreferences(Context context) throws GeneralSecurityException, IOException {
        MasterKey.Builder builder = new MasterKey.Builder(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.setKeyGenParameterSpec(new KeyGenParameterSpec.Builder(MasterKey.DEFAULT_MASTER_KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT|KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(MasterKey.DEFAULT_AES_GCM_MASTER_KEY_SIZE)
                    .build());
        }
        MasterKey masterKey = builder.build();

        return EncryptedSharedPreferences.create(context,
                "encrypted_preferences",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        );
    }

    public static boolean isStaging() {
        return false;
    }

    public static boolean isDemoMode() {
        return false;
    }

    public static boolean isReady() {
        return ready;
    }

    /**
     * Unlike logEvent, this does not check loggingDisabled.
     */
    public static void reportError(Exception ex) {
        tracker.logException(ex);
    }

    public static void setReady() {
        ready = true;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // With readAgain false, the defaults from preference_screen are written only if they have
        // not been applied before, so values the user changed are kept.
        PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.preference_screen, false);

        // RxJava calls this handler for errors that cannot be delivered to a subscriber, for
        // example after the subscriber has been disposed.
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable error) {
                if (error instanceof UndeliverableException) {
                    // As UndeliverableException is a wrapper, get the cause of it to get the "real" exception
                    error = error.getCause();
                }

                // Errors that match none of the branches below are logged without their details.
                if ((error instanceof IOException) || (error instanceof SocketException)) {
                    // network errors are ignored
                }
                else if (error instanceof InterruptedException) {
                    // interruptions are ignored
                }
                else if ((error instanceof NullPointerException) || (error instanceof IllegalArgumentException)) {
                    // NullPointerException and IllegalArgumentException are passed to the current
                    // thread's uncaught-exception handler, as if they had been thrown there.
                    Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), error);
                }
                else if (error instanceof IllegalStateException) {
                    Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), error);
                }
                else {
                    Logger.error("Undeliverable exception received, not sure what to do");
                }
            }
        });

        // Assigned after the error handler is installed; getAppContext returns null until this
        // line runs.
        appContext = getApplicationContext();

        defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        Logger.info("Phone Id: %s", UserIdentity.getPhoneId(appContext));

        // Must come before anything that calls logEvent or reportError, because both use tracker.
        tracker = new AnalyticsTracker(this);
        tracker.setUserId(UserIdentity.getUserId());

        // Starts Mapbox with a null access token.
        Mapbox.getInstance(this, null);

        // Runs last, after the context, preferences and tracker are in place.
        Startup.init();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        com.bumptech.glide.Glide.get(this).clearMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Passes the system trim level through, so Glide decides how much of its cache to release.
        com.bumptech.glide.Glide.get(this).trimMemory(level);
    }
}
