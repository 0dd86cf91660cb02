/*
 * Builds a compound view with a pager of preview images and dot indicators, a single kit image, a
 * configurable bottom button, a Facebook like button and a Twitter login button. Assigning
 * imgResIds rebuilds the dots and refills the pager, and a page listener keeps the selected dot in
 * step with the current page. A successful Twitter login sends a follow request for an account
 * chosen by locale, through a Retrofit service declared on a TwitterApiClient subclass.
 * twitterFollowedCallback runs only when that request returns a successful response.
 */
package com.normelor.paletto.view

import android.content.Context
import android.graphics.Color
import android.support.annotation.DrawableRes
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.normelor.paletto.R
import com.normelor.paletto.util.Toasts
import com.facebook.share.widget.LikeView
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterApiClient
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.TwitterSession
import com.twitter.sdk.android.core.identity.TwitterLoginButton
import com.twitter.sdk.android.core.models.User

import java.util.Locale

import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent

import retrofit2.Call
import retrofit2.Response
import retrofit2.http.POST
import retrofit2.http.Query

class PalettoKitPreview : FrameLayout {

    /**
     * Each lazy lookup searches the layout inflated in the constructor, so none may be read before
     * that inflate call; each view is found once and then cached.
     */
    private val pager: ViewPager by lazy { findViewById(R.id.pager) as ViewPager }
    private val dots: LinearLayout by lazy { findViewById(R.id.dots) as LinearLayout }
    private val kitPreview: ImageView by lazy { findViewById(R.id.kit_preview) as ImageView }
    private val clickableBottom: RelativeLayout by lazy { findViewById<RelativeLayout>(R.id.clickable_bottom) }
    private val text: TextView by lazy { findViewById(R.id.text) as TextView }
    private val fbLike: LikeView by lazy { findViewById(R.id.fb_like) as LikeView }
    val btnTwitterLogin: TwitterLoginButton by lazy { findViewById(R.id.btn_twitter_login) as TwitterLoginButton }

    private val previewAdapter = PreviewPagerAdapter()

    /**
     * Each setter below pushes the new value into its child view. The initial defaults never reach
     * the views until the property is assigned.
     */
    var kitImage: Int = 0
        set(v) {
            field = v
            kitPreview.setImageResource(v)
        }

    /**
     * The dots are rebuilt before the adapter is attached, so the dot count always matches
     * getCount. Reassigning the adapter makes the pager recreate its pages from the new array. An
     * empty array leaves no dots and no pages.
     */
    var imgResIds: IntArray = intArrayOf()
        set(v) {
            field = v
            resetDots(v.size)
            pager.adapter = previewAdapter
            previewAdapter.notifyDataSetChanged()
        }

    var btnText: String = ""
        set(v) {
            field = v
            text.text = v
        }

    var btnTextColor: Int = Color.WHITE
        set(v) {
            field = v
            text.setTextColor(v)
        }

    /**
     * -1 is only the initial field value. The setter puts v on the left side and passes 0 for the
     * other three sides, which clears them.
     */
    @DrawableRes var btnIcon: Int = -1
        set(v) {
            field = v
            text.setCompoundDrawablesWithIntrinsicBounds(v, 0, 0, 0)
            text.compoundDrawablePadding = context.dip(7)
        }

    /**
     * The default listener is never attached to clickableBottom; a listener is registered only
     * when this property is assigned.
     */
    var okClickedListener: View.OnClickListener = View.OnClickListener {}
        set(v) {
            field = v
            clickableBottom.setOnClickListener(v)
        }

    var twitterFollowedCallback: (()->Unit)? = null

    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.view_paletto_kit_preview, this, true)

        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // Only the dot whose index equals the new page is selected, and every other dot is
                // cleared, so at most one dot is ever marked.
                for (i in (0 .. dots.childCount-1)) {
                    val dot = dots.getChildAt(i)
                    dot.isSelected = (i == position)
                }
            }
        })
        // Locale equality needs both language and country to match. Only a Korean-Korea default
        // gets the first page, and every other locale, including Korean with another country, gets
        // the second.
        if (Locale.getDefault() == Locale.KOREA) {
            fbLike.setObjectIdAndType("https://www.facebook.com/SampleStudioKorea-1000000000000001", LikeView.ObjectType.PAGE)
        } else {
            fbLike.setObjectIdAndType("https://www.facebook.com/SampleStudio-1000000000000002", LikeView.ObjectType.PAGE)
        }

        // After a successful Twitter login, follow the app's account and report success
        btnTwitterLogin.callback = object : Callback<TwitterSession>() {
            override fun success(result: Result<TwitterSession>?) {

                // A null result gives a null session, which is still passed to the client.
                val s = result?.data
                val twitterApiClient = TwitterFollow(s)

                // The user id is null, so the account is named by screen name alone. The request
                // runs asynchronously.
                twitterApiClient.followService.create(palettoTwitterScreenName, null, true).enqueue(object : retrofit2.Callback<User> {
                    override fun onFailure(call: Call<User>?, t: Throwable?) {
                        return
                    }

                    override fun onResponse(call: Call<User>?, response: Response<User>?) {
                        if (response?.isSuccessful == true){
                            twitterFollowedCallback?.invoke()
                        }
                    }

                })
            }

            override fun failure(exception: TwitterException?) {
                // Shows the exception message, which may be null, as a short toast.
                Toasts.makeText(context, exception?.message, Toast.LENGTH_SHORT).show()
            }

        }
    }

    /**
     * Recomputed on each read from the current default locale, using the same exact
     * language-and-country matching as the like button.
     */
    private val palettoTwitterScreenName : String
        get() {
            val locale = Locale.getDefault()
            return when(locale) {
                Locale.KOREA -> "examplestudio_kr"
                Locale.JAPAN -> "examplestudio_jp"
                else         -> "examplestudio"
            }
        }

    /**
     * Fires the login button's own click handling, which starts the login flow handled by the
     * callback set in the constructor.
     */
    fun performTwtLoginAndFollow() {
        btnTwitterLogin.performClick()
    }

    /**
     * Clears the old dots and adds size dots of 4dp, each with 3.5dp margins on both sides. The
     * first dot starts selected to match the pager's first page, and a size of zero leaves the row
     * empty.
     */
    private fun resetDots(size: Int) {
        dots.removeAllViews()
        for (i in (1..size)) {
            val dot = ImageView(context).apply {
                setImageResource(R.drawable.dot)
            }
            dots.addView(dot, LinearLayout.LayoutParams(context.dip(4), context.dip(4)).apply {
                leftMargin = context.dip(3.5f)
                rightMargin = context.dip(3.5f)
            })
            dot.isSelected = (i == 1)
        }
    }

    /**
     * Pages are plain ImageViews made on demand from imgResIds. The view itself is returned as the
     * page key, which is why isViewFromObject compares by equality and destroyItem removes it
     * directly.
     */
    inner class PreviewPagerAdapter : PagerAdapter() {
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val iv = ImageView(context).apply {
                // FIT_XY stretches each image to fill the page without keeping its aspect ratio.
                scaleType = ImageView.ScaleType.FIT_XY
                setImageResource(imgResIds[position])
            }
            container.addView(iv, matchParent, matchParent)
            return iv
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean = view == `object`

        override fun getCount(): Int = imgResIds.size
    }

    /**
     * Binds a Twitter API client to the given session, so follow requests go out as that user;
     * followService asks the client for a FollowService on each read.
     */
    class TwitterFollow(session: TwitterSession?) : TwitterApiClient(session) {

        val followService: FollowService
            get() = getService(FollowService::class.java)

        interface FollowService {
            // All three arguments are sent as query parameters, and Retrofit leaves a null userId
            // out of the request.
            @POST("/1.1/friendships/create.json")
            fun create(@Query("screen_name") screeName: String, @Query("user_id") userId: String?, @Query("follow") follow: Boolean): Call<User>
        }
    }
}
