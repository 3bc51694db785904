/*
 * One process-wide holder for the SDK's services, its HTTP client and the host's test switch.
 * ContextService must receive the application before getMetadata, preferences or
 * ConnectivityService are used, because its getter throws until then. It also tracks which
 * activity is resumed, which the consent screen needs. postponeInit links init and consent by
 * holding one task while the dialog is up.
 */
package com.velvovik.internal.services

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Bundle
import com.velvovik.internal.consent.ConsentService
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * The SDK's services. The host hands in the application through [context] before anything starts.
 */
object ServiceLocator {
    /**
     * One client is shared by all requests, with 10 s to connect and 15 s to read.
     */
    @JvmField
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()
    @JvmField
    val context = ContextService()
    @JvmField
    val connectivity = ConnectivityService()
    @JvmField
    var device = DeviceService()
    @JvmField
    var region = RegionService()
    @JvmField
    var privacy = PrivacyService()
    @JvmField
    var consent = ConsentService()
    /** Dropped once the Tenjin SDK is found missing. */
    @JvmField
    var tenjin: TenjinService? = TenjinService()
    /** Test ads instead of real ones; set by the host. */
    @JvmField
    var testMode = false

    @JvmStatic
    fun isTestMode(): Boolean = testMode

    /** A value of the application's meta-data, null when missing. */
    @JvmStatic
    fun getMetadata(key: String): String? {
        val app = context.application
        // Any meta-data value is turned to text, so an integer 42 comes back as "42". A missing
        // bundle or key gives null.
        @Suppress("DEPRECATION")
        return app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
            .metaData?.get(key)?.toString()
    }

    @JvmStatic
    fun preferences(): SharedPreferences =
        context.application.getSharedPreferences("com.velvovik.sdk", Context.MODE_PRIVATE)

    /**
     * Holds [task] while the consent screen shows; it runs once the user has chosen.
     */
    @JvmStatic
    fun postponeInit(task: Runnable): Boolean {
        // False means nothing was held, and the caller's task did not wait.
        if (consent.dialog == null) return false
        // Only one task is held, so a second call while the dialog shows replaces the first.
        consent.postponed = task
        return true
    }
}

/**
 * The application, and the activity that is resumed now, if any.
 */
class ContextService : Application.ActivityLifecycleCallbacks {
    private var app: Application? = null

    var application: Application
        get() = app ?: throw IllegalStateException("ServiceLocator has no application")
        set(value) {
            // Swapping applications moves the lifecycle callbacks over and forgets the old resumed
            // activity.
            app?.unregisterActivityLifecycleCallbacks(this)
            app = value
            activityOrNull = null
            value.registerActivityLifecycleCallbacks(this)
        }

    var activityOrNull: Activity? = null
        private set

    override fun onActivityResumed(activity: Activity) {
        activityOrNull = activity
    }

    override fun onActivityPaused(activity: Activity) {
        // The identity check keeps a late pause of an older activity from clearing a newer one
        // that has already resumed.
        if (activityOrNull === activity) activityOrNull = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}

class ConnectivityService {
    @Suppress("DEPRECATION")
    fun isConnected(): Boolean {
        val manager = ServiceLocator.context.application.getSystemService(ConnectivityManager::class.java)
        // A missing manager and no active network both count as offline.
        return manager?.activeNetworkInfo?.isConnected == true
    }
}
