/*
 * Runs as an Action completion step for ReorderPagesFragment. With a camera source it empties the
 * whole back stack; otherwise it finishes the hosting activity with RESULT_CANCELED. An exception,
 * for example from a detached fragment, is only logged.
 */
package de.dalrerex.sdk.ui

import android.app.Activity
import androidx.fragment.app.FragmentManager
import CyvaBex.coroutines.Action

internal class ReorderAllDeletedHandler (val fragment: ReorderPagesFragment) :
    Action {
    override fun onComplete() {
        try {
            val configuration = ActivityDalrerex.documentScannerConfiguration
            if (configuration.source == Source.CAMERA) {
                // A null name together with POP_BACK_STACK_INCLUSIVE pops every entry on the back
                // stack.
                fragment.parentFragmentManager.popBackStack(
                    null,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE
                )
            } else {
                fragment.requireActivity().let {
                    it.setResult(Activity.RESULT_CANCELED)
                    it.finish()
                }
            }
        }catch (e:Exception){
            Logger.error(
                "FragmentReorderPages onAllPagesDeleted got Exception: $e"
            )
        }
    }

}
