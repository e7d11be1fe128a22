/*
 * A dialog the user cannot cancel, with a transparent window and no title, that shows only the
 * loading layout; its progress wheel is tinted with the loading color using multiply.
 */
package norsanex.util.view

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.widget.ProgressBar

import com.pelvodex.activity.R

import norsanex.util.extensions.getColorCompat

class TransparentProgressDialog(context: Context) : Dialog(context) {

    init {
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Android requires the title feature to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(false)
        setContentView(R.layout.custom_loading_dialog)
        findViewById<ProgressBar>(R.id.universitiesProgressWheel).indeterminateDrawable.setColorFilter(context.getColorCompat(R.color.loading_progress_wheel), PorterDuff.Mode.MULTIPLY)
    }
}
