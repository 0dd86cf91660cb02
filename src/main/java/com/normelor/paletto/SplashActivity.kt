/*
 * Shows a splash screen while startup work runs on a background thread, then opens MainActivity,
 * and GuideActivity on the first launch, and finishes. onCreate schedules messages and alarms,
 * then passes startBackgroundJob a callback that is posted to the UI thread after at least one
 * second. If the Realm migration from v1 to v2 is needed, the job shows its progress instead of
 * running the callback, and it restarts itself when the migration reports a null error code. A
 * back press sets isCanceled so the callback only finishes. onStart starts a Branch session with
 * the current intent's data.
 */
package com.normelor.paletto

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.normelor.paletto.core.MIGRATION_ERROR_DISK_SPACE_NOT_ENOUGH
import com.normelor.paletto.core.copyTheAntonFontIfNotExist
import com.normelor.paletto.core.initRealm
import com.normelor.paletto.core.realmMigrationV1toV2
import com.normelor.paletto.core.resetAllReminderAlarms
import com.normelor.paletto.core.scheduleInduceMessage
import com.normelor.paletto.core.updateTemplateIfNeeded
import com.normelor.paletto.util.Pref
import io.branch.referral.Branch
import kotlin.concurrent.thread

class SplashActivity : AppCompatActivity() {

    /**
     * The splash stays at least this long: if the startup work takes 300 ms, the thread sleeps the
     * remaining 700 ms before posting the callback.
     */
    val MINIMUM_STAY_TIME_MILLIS: Long = 1000

    val migrationContainer by lazy { findViewById<LinearLayout>(R.id.layout_migration_container) }
    val migrationProgress: TextView by lazy { findViewById<TextView>(R.id.text_migration_progress) }

    /**
     * Only onBackPressed sets this; the callback reads it so a splash the user backed out of
     * finishes without launching anything.
     */
    var isCanceled = false
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_splash)

        scheduleInduceMessage(this)
        resetAllReminderAlarms(this)

        startBackgroundJob(Runnable {
            if (!isCanceled) {
                // start main activity
                initRealm(this)
                val guideShown = Pref.load(this, "pref_key_bool_guide_shown", false) as Boolean
                val mainIntent = Intent(this, MainActivity::class.java)
                // Forwards the launching intent's data URI to MainActivity.
                mainIntent.data = intent.data
                startActivity(mainIntent)

                // GuideActivity is started after MainActivity so it opens on top of it, and the
                // saved flag keeps it to the first launch.
                if (!guideShown) {
                    val guideIntent = Intent(this, GuideActivity::class.java)
                    startActivity(guideIntent)
                    Pref.save(this, "pref_key_bool_guide_shown", true)
                }
            }
            // Runs on both paths, so the splash never stays in the back stack.
            finish()
        })
    }

    fun startBackgroundJob(callback: Runnable) {

        // Hidden at the start of every run, including the rerun after a migration finishes.
        migrationContainer.visibility = View.GONE

        thread {

            val startTime = System.currentTimeMillis()

            // a null error code means the migration finished and the job runs again
            val itNeedsMigration = realmMigrationV1toV2(this, { errorCode, errorDetail ->
                    if (errorCode == null) {
                        // Runs the whole job again, which checks again whether a migration is
                        // needed.
                        startBackgroundJob(callback)
                    } else if (errorCode == MIGRATION_ERROR_DISK_SPACE_NOT_ENOUGH) {
                        // Any other non-null error code leaves the progress text unchanged.
                        migrationProgress.text = getString(R.string.error_message_disk_space_not_enough, errorDetail.toString())
                    }
            }, { progress ->
                migrationProgress.text = "$progress%"
            })

            // When a migration is needed, the callback is not posted on this run; only the rerun
            // from the migration's completion can post it.
            if (itNeedsMigration) {
                runOnUiThread {
                    migrationContainer.visibility = View.VISIBLE
                }
            } else {
                updateTemplateIfNeeded(this)
                copyTheAntonFontIfNotExist(this)
            }

            val elapsedTime = System.currentTimeMillis() - startTime

            if (elapsedTime < MINIMUM_STAY_TIME_MILLIS) {
                Thread.sleep(MINIMUM_STAY_TIME_MILLIS - elapsedTime)
            }

            if (!itNeedsMigration) {
                runOnUiThread(callback)
            }
        }
    }

    override fun onBackPressed() {
        isCanceled = true
        super.onBackPressed()
    }

    override fun onStart() {
        super.onStart()
        // The listener ignores the session result.
        Branch.getInstance().initSession(Branch.BranchReferralInitListener { _, _ ->}, intent.data, this)

    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent.data, such as the Branch session in
        // onStart, use the newest one.
        setIntent(intent)
    }
}
