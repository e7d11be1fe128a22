/*
 * A relative layout that inflates a swipe-to-refresh list and an empty-state panel and switches
 * between them. setAdapter shows the list; startLoading and showNoDataView show the panel with
 * either a progress wheel and loading text or a logo and a message. Every switch stops the refresh
 * spinner. A pull to refresh puts the view in the loading state before calling the listener, so
 * the screen stays there until setAdapter or showNoDataView is called.
 */
package norsanex.util.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.pelvodex.activity.R

import norsanex.util.extensions.inflate

class LoadingRecyclerView : RelativeLayout {

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }
    constructor(context: Context) : super(context) {
        init()
    }

    private fun init() {
        context.inflate(R.layout.view_loading_recycler_view, this, true)
        // A vertical linear layout manager is set once here; setAdapter only replaces the adapter.
        findViewById<RecyclerView>(R.id.loadingRecyclerView).layoutManager = LinearLayoutManager(context)
    }

    fun setAdapter(adapter: RecyclerView.Adapter<*>) {
        findViewById<RecyclerView>(R.id.loadingRecyclerView).adapter = adapter
        // Lets RecyclerView skip measuring itself again when the adapter contents change.
        findViewById<RecyclerView>(R.id.loadingRecyclerView).setHasFixedSize(true)
        showRecyclerView()
    }

    /**
     * Both getters look the child up on each access rather than caching it.
     */
    val refreshLayout: SwipeRefreshLayout
        get() {
            return findViewById(R.id.loadingRefreshLayout)
        }

    val recyclerView: RecyclerView
        get() {
            return findViewById(R.id.loadingRecyclerView)
        }

    fun setOnRefreshListener(listener: MyRefreshListener) {
        findViewById<SwipeRefreshLayout>(R.id.loadingRefreshLayout).setOnRefreshListener {
            // The loading state comes first, so the panel replaces the list while the listener
            // reloads.
            startLoading()
            listener.refreshScreenContent()
        }
    }

    /**
     * msg is a string resource id, not text. The wheel becomes invisible rather than gone, so the
     * panel layout keeps its space.
     */
    fun showNoDataView(msg: Int) {
        showEmptyViewLayout()
        findViewById<ProgressBar>(R.id.viewNoDataProgressWheel).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.viewNoDataLogo).visibility = View.VISIBLE
        findViewById<TextView>(R.id.viewNoDataTextView).text = context.getString(msg)
    }

    fun startLoading() {
        showEmptyViewLayout()
        findViewById<ProgressBar>(R.id.viewNoDataProgressWheel).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.viewNoDataLogo).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.viewNoDataTextView).text = context.getString(R.string.text__loading)
    }

    /**
     * Changes only the panel text, so it shows only while the panel is visible.
     */
    fun setLoadingText(text: String) {
        findViewById<TextView>(R.id.viewNoDataTextView).text = text
    }

    private fun showRecyclerView() {
        findViewById<SwipeRefreshLayout>(R.id.loadingRefreshLayout).isRefreshing = false
        findViewById<RecyclerView>(R.id.loadingRecyclerView).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.profileNoDataContainer).visibility = View.GONE
    }

    private fun showEmptyViewLayout() {
        findViewById<SwipeRefreshLayout>(R.id.loadingRefreshLayout).isRefreshing = false
        findViewById<RecyclerView>(R.id.loadingRecyclerView).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.profileNoDataContainer).visibility = View.VISIBLE
    }

    interface MyRefreshListener {
        fun refreshScreenContent()
    }
}
