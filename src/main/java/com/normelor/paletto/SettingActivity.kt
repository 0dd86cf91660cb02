/*
 * Wires four setting rows to one click handler. It either starts another screen, shares the
 * database behind a progress dialog, or asks MainActivity by broadcast to restore and then closes.
 * The passcode row's label and the mode it sends both come from whether a passcode is stored. The
 * label is refreshed in onResume, so it changes after returning from PasscodeActivity.
 */
package com.normelor.paletto

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.normelor.paletto.core.MODE_PASSCODE_CHANGE
import com.normelor.paletto.core.MODE_PASSCODE_NEW
import com.normelor.paletto.core.PASSCODE_CANCELABLE
import com.normelor.paletto.core.PASSCODE_MODE
import com.normelor.paletto.core.shareDatabase
import com.normelor.paletto.util.Pref
import com.normelor.paletto.util.Toasts
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity

/**
 * Reminders, passcode set or change, backup and restore. Restore is MainActivity's path (storage
 * permission, file picker, merge or overwrite), so this screen asks it by broadcast and closes.
 */
class SettingActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Broadcast action names used inside the app; restore is sent by the restore row below.
     */
    object Action {
        const val languageChanged = "com.normelor.paletto.action.LANGUAGE_CHANGED"
        const val restore = "com.normelor.paletto.action.RESTORE"
    }

    /**
     * Reads the same preference key that PasscodeActivity writes, so the two strings must stay
     * identical or the row would always offer to set a new passcode.
     */
    private val passcodeSet get() = Pref.load(this, "pref_key_str_passcode", null) is String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        for (id in intArrayOf(R.id.setting_reminder, R.id.setting_passcode, R.id.setting_backup, R.id.setting_restore)) {
            findViewById<View>(id).setOnClickListener(this)
        }
    }

    override fun onResume() {
        super.onResume()
        findViewById<TextView>(R.id.setting_passcode).setText(
                if (passcodeSet) R.string.setting_passcode_change else R.string.setting_passcode_set)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.setting_reminder -> startActivity<ReminderActivity>()
            // PASSCODE_CANCELABLE lets back close the passcode screen from here instead of sending
            // the app to the background.
            R.id.setting_passcode -> startActivity(intentFor<PasscodeActivity>(
                    PASSCODE_MODE to (if (passcodeSet) MODE_PASSCODE_CHANGE else MODE_PASSCODE_NEW),
                    PASSCODE_CANCELABLE to true))
            R.id.setting_backup -> {
                val progress = ProgressDialog.show(this, null, getString(R.string.wait_a_moment))
                // The dialog is dismissed first whatever the outcome. A non-null message is then
                // shown as a long toast, and a null one shows nothing.
                shareDatabase(this) { message ->
                    progress.dismiss()
                    if (message != null) {
                        Toasts.makeText(this, message, Toast.LENGTH_LONG).show()
                    }
                }
            }
            R.id.setting_restore -> {
                // setPackage keeps the broadcast inside this app. Finishing right away takes this
                // screen off the stack, so MainActivity is the one handling the restore.
                sendBroadcast(Intent(Action.restore).setPackage(packageName))
                finish()
            }
        }
    }
}
