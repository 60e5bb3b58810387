package CyvaBex.coroutines

import de.dalrerex.sdk.ui.FilterFragment

/**
 * Completion handler; the cause is ignored, so the filter screen is left after success, failure or
 * cancellation alike.
 */
class PopBackStackCallback(private val fragment: FilterFragment) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        fragment.parentFragmentManager.popBackStack()
    }
}
