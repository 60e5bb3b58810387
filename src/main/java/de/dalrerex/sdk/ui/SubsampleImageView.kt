/*
 * Shows the current document page in a zoomable SubsamplingScaleImageView, with a centered loading
 * spinner and a page-number label stacked above it in a FrameLayout. One-finger horizontal flings
 * are intercepted before the image view sees them. At minimum zoom they become page changes, run
 * as GoToPageCoroutine jobs on the view's own MainScope, or a toast at the first or last page.
 * loadImage takes the current page bitmap from ImageManager and hands it to the image view on the
 * UI thread, optionally keeping zoom and position. dispose cancels pending page jobs and then
 * recycles the image.
 */
package de.dalrerex.sdk.ui

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.GestureDetectorCompat
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.google.android.material.progressindicator.CircularProgressIndicator
import de.dalrerex.sdk.Document
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import CyvaBex.coroutines.ErrorLogs
import kotlinx.coroutines.launch
import kotlin.math.abs

class SubsampleImageView : FrameLayout, GestureDetector.OnGestureListener, SubsamplingScaleImageView.OnImageEventListener {
    internal lateinit var mImageView: SubsamplingScaleImageView
    protected lateinit var mGestureDetector: GestureDetectorCompat
    /**
     * Minimum horizontal travel in pixels between fling start and end for the fling to count as a
     * page swipe.
     */
    private val swipeThreshold = 100
    internal lateinit var mProgressIndicator: CircularProgressIndicator
    internal lateinit var mPageNumberTextView: TextView
    /**
     * Page-change jobs run here on the main thread until dispose cancels it.
     */
    internal val scope = MainScope()

    constructor(context: Context) : super(context) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initViews()
    }

    private fun initViews() {
        mImageView = SubsamplingScaleImageView(context)

        // Double-tap-and-drag zooming is turned off.
        mImageView.setQuickScaleEnabled(false)

        mImageView.setOnImageEventListener(this)
        this.addView(mImageView)

        // Setup the loading view, which is an ui spinner in the vertical and horizontal center of the parent view
        mProgressIndicator = CircularProgressIndicator(context).apply {
            // Theme primary color first; a colorPrimary set in the scanner configuration overrides
            // it.
            setIndicatorColor(resolveThemeColor(context, R.attr.dalrerex_colorPrimary))

            ActivityDalrerex.documentScannerConfiguration.colorConfig.colorPrimary?.let {
                setIndicatorColor(getColorForTheme(context, it))
            }

            isIndeterminate = true
            // Starts hidden until showProgress is called.
            hide()

            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = android.view.Gravity.CENTER
            }
        }

        this.addView(mProgressIndicator)

        // Setup the page number view
        mPageNumberTextView = LayoutInflater.from(context).inflate(R.layout.pagenumber_textview, this, false) as TextView
        this.addView(mPageNumberTextView)
        schedulePageNumberUpdate()

        mGestureDetector = GestureDetectorCompat(context, this)
    }

    /**
     * When true, loadImage passes the current zoom and pan state on to the new image instead of
     * resetting the view.
     */
    internal var restoreState = false

    /**
     * While true, onFling consumes every fling without changing pages.
     */
    internal var isPageChanging = false


    /**
     * Posted to the label's queue so the text is set on the UI thread, e.g. "3 / 7" from the
     * current page and the page count; a failure is only logged.
     */
    internal fun schedulePageNumberUpdate() {
        mPageNumberTextView.post {
            try {
                mPageNumberTextView.text =
                    LibHelper.imageNAktPage().toString() + " / " + Document.pageCount()
            } catch (err: Exception) {
                Logger.error("SubsampleImageView updatePageNumber() Exception: " + err)
            }
        }
    }

    override fun onReady() {

    }

    override fun onImageLoaded() {

    }

    override fun onPreviewLoadError(e: Exception?) {

    }

    override fun onImageLoadError(e: Exception?) {

    }

    override fun onTileLoadError(e: Exception?) {

    }

    override fun onPreviewReleased() {

    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // Only single-pointer events reach the gesture detector, so pinch zooms go to the image
        // view; a true result takes the gesture away from the child.
        if (ev!!.pointerCount == 1) {
            if (mGestureDetector.onTouchEvent(ev)) {
                return true
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    /**
     * False leaves the down event with the image view, so interception happens only if onFling
     * later returns true.
     */
    override fun onDown(e: MotionEvent): Boolean {
        return false
    }

    override fun onScroll(
        e1: MotionEvent?,
        e2: MotionEvent,
        distanceX: Float,
        distanceY: Float,
    ): Boolean {
        return false
    }

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        try {
            // A page change is already underway, so the fling is swallowed.
            if(isPageChanging) {
                return true
            }
            // Without a start event the swipe direction cannot be measured.
            if(e1 == null) {
                return true
            }
            // When zoomed in (scale more than 0.001 from minScale, nonzero, and a zoom range
            // exists), the fling is left to the image view for panning.
            if (abs(mImageView.scale - mImageView.minScale) > 0.001 && mImageView.scale != 0f && mImageView.minScale < mImageView.maxScale)  // Scrolling in the ImageView is allowed
                return false

            try {
                // ImageManager.copyAndClearRautes runs before any page change or toast; if it
                // throws, the error is logged and the swipe is still handled.
                ImageManager.copyAndClearRautes()
            } catch (err: Exception) {
                Logger.error("CutRauteOptimizer clear failed Exception: " + err.message)
            }

            ImageManager.aktRaute.reset()

            var toastMessageId = 0

            // Example: start x 500 and end x 350 give 150 > 100, a right-to-left swipe to the next
            // page; a 60-pixel move either way reaches the final else.
            if (e1.x - e2.x > swipeThreshold) {
                // Right to left swipe
                val newPage = LibHelper.imageNAktPage() + 1
                val pageCount = Document.pageCount()
                // Pages are 1-based, so the next page is valid up to pageCount inclusive.
                if (newPage <= pageCount) {
                    openPage(newPage)
                    return true
                } else {
                    // A one-page document gets its own message instead of the last-page one.
                    toastMessageId =
                        if (pageCount == 1) R.string.only_one_page_available else R.string.already_last_page


                }
            } else if (e2.x - e1.x > swipeThreshold) {
                // Left to right swipe
                val newPage = LibHelper.imageNAktPage() - 1
                // Page 1 is the first; moving below it shows a toast.
                if (newPage > 0) {
                    openPage(newPage)
                    return true
                } else {
                    toastMessageId =
                        if (Document.pageCount() == 1) R.string.only_one_page_available else R.string.already_first_page
                }
            } else {
                // Too short a swipe: consumed, with no page change and no toast.
                return true
            }

            val toastMessage = context.getString(toastMessageId)
            Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show()
            return true
        } catch (err: Exception) {
            // Any error is logged and the fling still counts as handled.
            ErrorLogs.logError(err, StringBuilder("SubsampleImageView OnFling Exception: "), Logger)
            return true
       }
    }

    /**
     * Returns true once the image set-up has been queued, not once it is shown; if ImageManager
     * has no bitmap or an exception is thrown, it returns the result of Logger.error.
     */
    fun loadImage(updatePageNumber: Boolean): Boolean {
        try {
            // Load a new image page into a temporary bitmap, then assign it to the image view
            val bmp = ImageManager.getAktImagePage(0, 0)
                ?: return Logger.error("SubsampleImageView loadImage bitmap is null")
            (context as Activity).runOnUiThread {
                try {
                    // With restoreState, the current scale and center are reapplied to the new
                    // bitmap; otherwise it opens at default zoom.
                    mImageView.setImage(
                        ImageSource.cachedBitmap(bmp),
                        if (restoreState) mImageView.state else null
                    )
                } catch (err: Exception) {
                    ErrorLogs.logError(err, StringBuilder("SubsampleImageView loadImage() runOnUiThread Exception: "), Logger)

                }
            }

            // Update the page number text view
            if (updatePageNumber) {
                schedulePageNumberUpdate()
            }
            return true
        } catch (err: Exception) {
            return Logger.error("SubsampleImageView loadImage() Exception: " + err.message)
        }
    }

    fun showProgress() {
        mProgressIndicator.show()
    }

    fun hideProgress() {
        mProgressIndicator.hide()
    }

    override fun onShowPress(e: MotionEvent) {

    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        return false
    }

    override fun onLongPress(e: MotionEvent) {

    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
    }

    private fun openPage(page: Int) {
        scope.launch {
            // Runs on the main thread; cancelling the scope in dispose cancels this job.
            GoToPageCoroutine(this@SubsampleImageView, page).run()
        }
    }

    // Cancels the view's jobs before its image is recycled.
    fun dispose() {
        scope.cancel()
        // After this the scope stays cancelled, so openPage starts no further jobs.
        mImageView.recycle()
    }

    companion object {
        var counter: Int = 0
    }
}
