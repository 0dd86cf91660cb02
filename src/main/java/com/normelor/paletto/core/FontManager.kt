/*
 * Keeps font files in a fonts folder under the app's files directory and applies them to
 * TextViews. Anton is copied there from assets once, and a font file counts as present only if it
 * exists and is non-empty. Loaded Typefaces are cached by filename in a map shared by all calls. A
 * separate pass gives characters that the current paint cannot measure the default typeface.
 */
package com.normelor.paletto.core

import android.content.Context
import android.graphics.Rect
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.widget.TextView

import com.normelor.paletto.util.CustomTypefaceSpan

import java.io.File
import java.io.FileOutputStream
import java.util.WeakHashMap

/**
 * Keys are held weakly, so an entry can vanish once its filename string is no longer referenced
 * elsewhere; the next lookup then reloads the file from disk.
 */
private val fontMap = WeakHashMap<String, Typeface>()

fun palettoFontsDir(context: Context): File = File(context.filesDir,"fonts")

fun checkPalettoFontExist(context: Context, fontFilename: String): Boolean{
    val font = File(palettoFontsDir(context), fontFilename)
    return font.exists() && font.length() != 0L
}

fun copyTheAntonFontIfNotExist(context: Context){
    val fontDir = palettoFontsDir(context)
    fontDir.mkdirs()
    val fontFile = File(fontDir, "Anton.ttf")
    // A zero-length file counts as missing and is rewritten from assets.
    if( fontFile.exists() && fontFile.length() != 0L) return
    context.assets.open("Anton.ttf").use{ input ->
        FileOutputStream(fontFile).use { output ->
            input.copyTo(output)
        }
    }
}

fun TextView.applyPalettoFont(fontFilename: String){
    try {
        // A cache hit skips the disk read. Any exception, such as a missing file, leaves the
        // current typeface unchanged.
        val itemTypeface =
                fontMap.get(fontFilename)
                ?: Typeface.createFromFile(File(palettoFontsDir(context), fontFilename))
                    .apply {
                        if(this != null) fontMap.put(fontFilename, this)
                    }
        typeface = itemTypeface
    } catch (e: Exception) {
    }
}

fun TextView.applyDefaultIfNotSupportedTypeface() {
    val text: SpannableString?
    if (this.text is Spannable) {
        val allSetSpans = (this.text as Spannable).getSpans(0, this.text.length,
                CustomTypefaceSpan::class.java)
        for (span in allSetSpans) {
            (this.text as Spannable).removeSpan(span)
        }
        text = null
    } else {
        text = SpannableString(this.text)
    }
    val bounds = Rect()
    var index = 0
    for (char in this.text) {
        val position = index
        index++
        if (isNoNeedCheckChar(char)) continue
        try {
            paint.getTextBounds(char.toString(), 0, 1, bounds)
            // A zero-width bound is taken to mean the font does not support the character, so only
            // that one character, from position to index, gets a default-typeface span.
            if (bounds.width() == 0) { //fallback font
                ((text ?: this.text) as Spannable).setSpan(
                        CustomTypefaceSpan(Typeface.DEFAULT),
                        position, index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    text?.let { this.text = it }
}

/**
 * Whitespace is skipped because its bounds can be zero width even when the font supports it.
 */
fun isNoNeedCheckChar(c: Char) = (c == ' ' || c == '\n' || c == '\t')
