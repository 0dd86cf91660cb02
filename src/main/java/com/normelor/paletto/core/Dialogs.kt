/*
 * Asks for confirmation before a diary is deleted, using a DiaryDialog built from an inflated
 * layout; only the OK button runs accept, and Cancel has no listener.
 */
package com.normelor.paletto.core

import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater

import com.normelor.paletto.R
import com.normelor.paletto.util.DiaryDialog

fun askDeleteDiary(
    context: Context,
    accept: () -> Unit
) {
    val builder = DiaryDialog.Builder(context)
    // A null parent with attachToRoot false hands the builder the unattached root view.
    builder.setContentView(LayoutInflater.from(context).inflate(R.layout.dialog_ask_puke_something, null, false))
    builder.setNegativeButton(android.R.string.cancel, null)
    builder.setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { _, _ -> accept() })
    builder.show()
}
