/*
 * Sets up the app's storage, social, crash-reporting, analytics, deep-link, push and ad SDKs when
 * the process starts, and routes push-notification opens to the browser or to SplashActivity. The
 * activity lifecycle callbacks and the configuration callback share lastActivityName and
 * configChanged to decide when to put PasscodeActivity over a resumed screen. A pause records the
 * screen, a configuration change sets the flag, and a resume reads both and then resets them.
 * onTerminate unregisters the callbacks and closes Realm and the Flurry session opened in
 * onCreate.
 */
package com.normelor.paletto

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.support.multidex.MultiDexApplication
import android.text.TextUtils
import com.normelor.paletto.core.initRealm
import com.normelor.paletto.core.realm
import com.normelor.paletto.util.Pref
import com.crashlytics.android.Crashlytics
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.flurry.android.FlurryAgent
import com.onesignal.OSNotificationOpenResult
import com.onesignal.OneSignal
import com.tapjoy.TJConnectListener
import com.tapjoy.Tapjoy
import com.tapjoy.TapjoyConnectFlag
import com.twitter.sdk.android.Twitter
import com.twitter.sdk.android.core.TwitterAuthConfig
import io.branch.referral.Branch
import io.fabric.sdk.android.Fabric
import org.jetbrains.anko.browse
import org.jetbrains.anko.intentFor

class DiaryApp : MultiDexApplication(), TJConnectListener {
    override fun onConnectSuccess() {
    }

    override fun onConnectFailure() {

    }


    /**
     * Sentinel for lastActivityName before any tracked activity has paused, so the first resume is
     * treated as a fresh launch.
     */
    val INITIAL = "INITIAL"
    var lastActivityName = INITIAL
    /**
     * Activities listed here are ignored on pause and on resume, so SplashActivity never triggers
     * the passcode and never counts as the last screen.
     */
    val passcodeExcludeList = arrayOf(SplashActivity::class.java.name)

    private val TWITTER_KEY = "YOUR_TWITTER_KEY"
    private val TWITTER_SECRET = "YOUR_TWITTER_SECRET"


    override fun onCreate() {
        super.onCreate()

        initRealm(this)
        FacebookSdk.sdkInitialize(applicationContext)
        val config = TwitterAuthConfig(TWITTER_KEY, TWITTER_SECRET)
        Fabric.with(this, Twitter(config), Crashlytics())

        // These are registered in onCreate, before any activity exists, so the first activity's
        // resume is seen.
        registerActivityLifecycleCallbacks(activityLifecycleCallbacks)
        registerComponentCallbacks(componentCallback)

        AppEventsLogger.activateApp(this)
        Branch.getAutoInstance(this)

        initTracker()

        OneSignal.startInit(this)
                .setNotificationOpenedHandler(OneSignalNotificationOpenedHandler())
                .init()

        Tapjoy.connect(this, "YOUR_TAPJOY_SDK_KEY", TapjoyConnectFlag.CONNECT_FLAG_DEFAULTS, this)
    }

    override fun onTerminate() {
        unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks)

        unregisterComponentCallbacks(componentCallback)

        // Close Realm
        realm().close()

        FlurryAgent.onEndSession(this)

        super.onTerminate()
    }


    inner class OneSignalNotificationOpenedHandler : OneSignal.NotificationOpenedHandler {

        override fun notificationOpened(result: OSNotificationOpenResult?) {
            // A null link anywhere in this chain gives a null URL, and TextUtils.isEmpty treats
            // that like an empty one.
            val launchURL = result?.notification?.payload?.launchURL
            if (TextUtils.isEmpty(launchURL)) {
                // NEW_TASK is needed because this starts an activity from the application context,
                // not from an activity.
                startActivity(intentFor<SplashActivity>().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } else if (launchURL?.startsWith("http") ?: false) {
                applicationContext.browse(launchURL!!, true)
            } else {
                // Any other non-empty URL is handed to SplashActivity as its intent data.
                val splashIntent = Intent(this@DiaryApp, SplashActivity::class.java)
                splashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                splashIntent.data = Uri.parse(launchURL)
                startActivity(splashIntent)
            }
        }
    }

    fun initTracker() {
        FlurryAgent.Builder()
                .withLogEnabled(true)
                .build(this, "YOUR_FLURRY_API_KEY")
        FlurryAgent.onStartSession(this);

    }

    /**
     * Set by componentCallback on any configuration change and cleared by the next non-excluded
     * resume, so that resume skips the passcode.
     */
    var configChanged = false
    private val activityLifecycleCallbacks = object: Application.ActivityLifecycleCallbacks {
        override fun onActivityPaused(activity: Activity?) {
            if (passcodeExcludeList.contains(activity?.javaClass?.name)) return

            // A null activity is recorded as an empty name.
            lastActivityName = activity?.javaClass?.name ?: ""
        }

        override fun onActivityResumed(activity: Activity?) {
            if (passcodeExcludeList.contains(activity?.javaClass?.name)) return

            // The passcode is asked on first launch or when the same activity resumes again
            if (!(!configChanged &&
                    lastActivityName != PasscodeActivity::class.java.name &&
                    lastActivityName == activity?.javaClass?.name)) {

                // Example: if activity A pauses, lastActivityName becomes A. Resuming a different
                // activity, or resuming A after a configuration change, reaches this branch and
                // returns without asking. Resuming A unchanged, or the first resume while the name
                // is still INITIAL, falls through to the passcode check.
                if (lastActivityName != INITIAL) {
                    lastActivityName = if (lastActivityName == INITIAL) "" else lastActivityName

                    configChanged = false
                    return;
                }
            }

            // The prompt appears only when a String value is stored under this key; any other
            // result from Pref.load, including null, skips it.
            val passcodePref = Pref.load(this@DiaryApp, "pref_key_str_passcode", null)
            if (passcodePref is String) {
                val passcodeIntent = Intent(this@DiaryApp, PasscodeActivity::class.java)
                passcodeIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                // The zero transition and NO_ANIMATION together make the passcode screen appear
                // over the resumed one without animation.
                activity?.overridePendingTransition(0, 0)
                activity?.startActivity(passcodeIntent)
            }

            // Clearing INITIAL makes later resumes depend on the recorded pause rather than
            // counting as a fresh launch.
            lastActivityName = if (lastActivityName == INITIAL) "" else lastActivityName
            configChanged = false
        }

        override fun onActivityStarted(activity: Activity?) {}

        override fun onActivityDestroyed(activity: Activity?) {}

        override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {}

        override fun onActivityStopped(activity: Activity?) {}

        override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {
            // Each created activity is logged as a Flurry view under its simple class name.
            FL.view(activity?.javaClass?.simpleName ?: "")
        }
    }

    private val componentCallback = object : ComponentCallbacks2 {
        override fun onLowMemory() {}

        override fun onTrimMemory(level: Int) {}

        override fun onConfigurationChanged(newConfig: Configuration?) {
            configChanged = true
        }
    }
}
