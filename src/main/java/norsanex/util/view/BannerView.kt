/*
 * A linear layout that inflates the banner layout into itself and fills it from a banner model. It
 * picks the En or Cy title, message and link by the stored locale preference. Tapping the banner
 * root opens that link with a view intent.
 */
package norsanex.util.view

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout

import com.pelvodex.activity.R

import norsanex.model.BannerApiModel
import norsanex.util.MyApp
import norsanex.util.extensions.inflate

/**
 * Banner View
 *
 *
 * Reusable custom view where you can display messages
 */
class BannerView : LinearLayout {

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?): this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        context.inflate(R.layout.view_banner, this, true)
    }

    /**
     * A null banner leaves the view unchanged, including any click listener set earlier.
     */
    fun setBannerModel(banner: BannerApiModel?) {
        if (banner != null) {
            // The En link is the default and is swapped for the Cy link only in the non-English
            // branch, so the link matches the text shown.
            var url = banner.urlEn
            if (MyApp.prefs.isEnglishLocale) {
                findViewById<AppCompatTextView>(R.id.bannerTitle).text = banner.titleEn
                findViewById<AppCompatTextView>(R.id.bannerMessage).text = banner.messageEn
            } else {
                findViewById<AppCompatTextView>(R.id.bannerTitle).text = banner.titleCy
                findViewById<AppCompatTextView>(R.id.bannerMessage).text = banner.messageCy
                url = banner.urlCy
            }
            findViewById<ConstraintLayout>(R.id.bannerRoot).setOnClickListener {
                // The link is parsed on each tap, not when the banner is set.
                val uri = Uri.parse(url)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                context?.startActivity(intent)
            }
        }
    }
}
