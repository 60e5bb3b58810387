/*
 * Serves as a completion handler that ignores its Throwable. Unless cropping has started, it hides
 * the fragment's progress view and makes the image visible and fully opaque.
 */
package CyvaBex.coroutines

import android.view.View
import de.dalrerex.sdk.ui.PageCroppingFragment

class OverlayRefreshCallback(private val owner: PageCroppingFragment) : (Throwable?) -> Unit {
    fun refreshViews() {
        if (owner.cropStarted) return
        // Posting through each view queues the change on the UI thread, whatever thread the
        // handler runs on.
        owner.getBinding()!!.progress.post{
            hideProgress(owner)
        }

        owner.getBinding()!!.image.post {
            showContent(owner)
        }
    }

    private fun hideProgress(fragment: PageCroppingFragment) {
        fragment.getBinding()!!.progress.hide()
    }

    private fun showContent(fragment: PageCroppingFragment) {
        fragment.getBinding()!!.image.visibility = View.VISIBLE
        fragment.getBinding()!!.image.alpha = 1f
    }

    override fun invoke(cause: Throwable?) {
        refreshViews()
    }
}
