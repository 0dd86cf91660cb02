/*
 * Inflates view_diary into the container when constructed and fills its views from one Diary.
 * drawAll sets the root's colour and then runs the background, date, content and signature steps
 * in turn. setSignatureVisible redraws only the signature and can be called before or after
 * drawAll. The date, content, hint and signature all take their colour from textColor, so the
 * diary's isTextColorWhite flag sets all of them at once. editable is read only inside
 * drawContent, so it counts only for drawAll calls made after it is set.
 */
package com.normelor.paletto.view

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Shader
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.normelor.paletto.R
import com.normelor.paletto.constant.DateFormatType
import com.normelor.paletto.core.DiaryImageUnit
import com.normelor.paletto.core.applyPalettoFont
import com.normelor.paletto.core.getDiaryImageFile
import com.normelor.paletto.model.Diary
import com.normelor.paletto.util.Bitmaps
import com.normelor.paletto.util.Pref

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Draws one diary (background, date, text, signature) into the container, as the write screen,
 * the detail pager and the share image show it. The text is read-only unless editable is set
 * before drawAll.
 */
class DiaryViewDrawer(container: ViewGroup, private val diary: Diary, private val isWhiteContent: Boolean = true) {

    private val context = container.context
    /**
     * Inflated with attachToRoot false so that init can add it; the container still supplies its
     * layout params.
     */
    private val root: View = LayoutInflater.from(context).inflate(R.layout.view_diary, container, false)
    private val background = root.findViewById<ImageView>(R.id.diary_background)
    private val dateView = root.findViewById<TextView>(R.id.diary_date)
    private val contentView = root.findViewById<EditText>(R.id.content_view)
    private val signatureView = root.findViewById<TextView>(R.id.controls_signature)
    /**
     * Starts false, so drawAll leaves the signature invisible until setSignatureVisible(true).
     */
    private var signatureVisible = false

    var editable = false

    init {
        container.addView(root)
    }

    fun setSignatureVisible(visible: Boolean) {
        signatureVisible = visible
        drawSignature()
    }

    fun drawAll() {
        // The page around the square diary is white in the app's screens and left out of the share image.
        root.setBackgroundColor(if (isWhiteContent) Color.WHITE else Color.TRANSPARENT)
        drawBackground()
        drawDate()
        drawContent()
        drawSignature()
    }

    private fun drawBackground() {
        // The photo's bytes stay on the diary while a screen shows it (the detail pager clears them).
        val imageFile = getDiaryImageFile(context, diary)
        // The file is read only when the diary holds no bytes yet; bytes already loaded are used
        // as they are.
        if (diary.image.isEmpty() && imageFile.exists()) diary.image = imageFile.readBytes()
        val bitmap = Bitmaps.getBitmap(diary.image)
        // When getBitmap gives null, the palette square is shown instead.
        background.setImageBitmap(bitmap ?: paletteBitmap())
        // A dimmed background is darkened by backgroundAlpha so the text on it stays readable.
        if (diary.backgroundDimmed || bitmap != null) {
            // Applies to dimmed diaries and to every photo background. With backgroundAlpha 0.44
            // this gives 0.44*255 = 112.2, truncated to 112. That black is drawn SRC_ATOP, so it
            // darkens only the image's own pixels; 1.5 would give 382, which is clamped to 255.
            background.setColorFilter(Color.argb((diary.backgroundAlpha * 255).toInt().coerceIn(0, 255), 0, 0, 0), PorterDuff.Mode.SRC_ATOP)
        } else {
            // The ImageView would otherwise keep a filter set by an earlier drawAll.
            background.clearColorFilter()
        }
    }

    /** A square of the palette's colours (a top-to-bottom gradation when it has several). */
    private fun paletteBitmap(): Bitmap {
        val bitmap = Bitmap.createBitmap(DiaryImageUnit.WIDTH, DiaryImageUnit.HEIGHT, Bitmap.Config.ARGB_8888)
        // A missing palette or gradation list yields an empty array, which takes the dark-grey
        // branch.
        val colors = diary.palette?.gradationColors?.map { it.color }?.toIntArray() ?: intArrayOf()
        val drawable = when (colors.size) {
            0 -> GradientDrawable().apply { setColor(Color.DKGRAY) }
            // A single colour fills flat; two or more run top to bottom in list order.
            1 -> GradientDrawable().apply { setColor(colors[0]) }
            else -> GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors)
        }
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, bitmap.width, bitmap.height)
        drawable.draw(canvas)
        // The pattern, when present, is tiled over the whole square on top of the colours, so its
        // transparent parts let them show through.
        Bitmaps.getBitmap(diary.palette?.patternImage)?.let { pattern ->
            canvas.drawPaint(Paint().apply { shader = BitmapShader(pattern, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT) })
        }
        return bitmap
    }

    private fun drawDate() {
        // An empty or missing language preference falls back to the device locale. Otherwise the
        // stored code builds the Locale, and month and weekday names follow it.
        val lang = Pref.load(context, "pref_key_str_default_lang", null) as String?
        val locale = if (lang.isNullOrEmpty()) Locale.getDefault() else Locale(lang)
        val pattern = when (diary.dateFormatType) {
            // The day number goes on its own line above the weekday, month and year.
            DateFormatType.EMPHASIZE_DAY -> "d\nEEEE, MMMM yyyy"
            DateFormatType.EMOTIONAL_PHRASE -> "EEEE, h:mm a"
            DateFormatType.NORMAL -> "yyyy.MM.dd"
            else -> null
        }
        // Any other date format type hides the date entirely.
        if (pattern == null) {
            dateView.visibility = View.GONE
            return
        }
        val format = SimpleDateFormat(pattern, locale)
        // Formats in the zone where the diary was written, not the viewer's; an unknown id gives
        // GMT, as TimeZone.getTimeZone does.
        format.timeZone = TimeZone.getTimeZone(diary.timeZoneId)
        dateView.text = format.format(Date(diary.createdAt))
        // Restores visibility in case an earlier drawAll for this diary hid the date.
        dateView.visibility = View.VISIBLE
        dateView.setTextColor(textColor())
    }

    private fun drawContent() {
        contentView.setText(diary.content)
        // Only a template with a font file changes the typeface; otherwise the layout's font
        // stays.
        diary.template?.fontFileName?.let { contentView.applyPalettoFont(it) }
        // Zero or less keeps the layout's size; values are in sp, so 20 scales with the user's
        // font setting.
        if (diary.fontSize > 0) contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, diary.fontSize.toFloat())
        contentView.setTextColor(textColor())
        // Keeps the RGB and sets alpha to 0x80, about half: white 0xFFFFFFFF becomes 0x80FFFFFF
        // and black becomes 0x80000000.
        contentView.setHintTextColor(textColor() and 0x80FFFFFF.toInt())
        // Read-only mode: without a key listener nothing can be typed, and without focus or cursor
        // a tap opens no keyboard. The hint is cleared so an empty diary shows no prompt.
        if (!editable) {
            contentView.hint = null
            contentView.keyListener = null
            contentView.isFocusable = false
            contentView.isCursorVisible = false
        }
    }

    private fun drawSignature() {
        // A null signature becomes empty text, which keeps the view invisible even when
        // signatureVisible is true.
        signatureView.text = diary.signature ?: ""
        signatureView.setTextColor(textColor())
        // INVISIBLE rather than GONE keeps the signature's space, so the layout does not shift
        // when it toggles.
        signatureView.visibility = if (signatureVisible && signatureView.text.isNotEmpty()) View.VISIBLE else View.INVISIBLE
    }

    private fun textColor() = if (diary.isTextColorWhite) Color.WHITE else Color.BLACK
}
