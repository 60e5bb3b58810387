/*
 * Hosts the manual page cropping screen. It inflates the crop layout, forces portrait orientation,
 * colors the progress indicator, registers CropMenuProvider for the toolbar and loads the page
 * into the image view in the background. The image stays hidden and the progress visible until
 * CropPageLoader finishes and OverlayRefreshCallback runs on the job's completion. Back presses
 * and the menu's home item both re-select the current page and pop the back stack. The menu's
 * finish item calls loadAktPageColorMode, which cuts the page by the image view's points and
 * reloads it with the color mode it had before.
 */
package de.dalrerex.sdk.ui

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.google.android.material.transition.MaterialSharedAxis
import CyvaBex.binding.CropProgressBinding

import CyvaBex.coroutines.OverlayRefreshCallback
import CyvaBex.coroutines.awaitErrorDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PageCroppingFragment : Fragment() {
    companion object {
        /**
         * Kept in the companion, so a single value is shared by every instance of this fragment.
         */
        var lastCropState = 0
    }

    var cropStarted: Boolean = false

    /**
     * Holds the binding inflated in onCreateView. getBinding exposes it as nullable so
     * CropMenuProvider can reach the image and progress views.
     */
    private var _binding: CropProgressBinding? = null
    fun getBinding() = _binding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Z-axis shared transitions: forward when this fragment enters, backward when it is
        // popped.
        enterTransition = MaterialSharedAxis(MaterialSharedAxis.Z, true)
        returnTransition = MaterialSharedAxis(MaterialSharedAxis.Z, false)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The orientation and title are set on the hosting activity, not on the fragment.
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        requireActivity().title = getString(R.string.cropping_fragment_title)
        // The binding is inflated from the fragment's own layoutInflater, with no parent, and its
        // root becomes the fragment view.
        _binding = CropProgressBinding.inflate(layoutInflater)

        return _binding!!.root
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // The indicator color applies only when colorPrimary is configured and the progress view
        // exists. The dark or light variant is chosen from the night mode bits, the same way
        // CropMenuProvider tints its icons.
        ActivityDalrerex.documentScannerConfiguration.colorConfig.colorPrimary.takeIf { it != null }
            ?.let {
                _binding?.progress?.let { progressBar ->
                    val nightModeFlags = view.context.resources.configuration.uiMode and
                            Configuration.UI_MODE_NIGHT_MASK
                    val isDarkMode = nightModeFlags == Configuration.UI_MODE_NIGHT_YES
                    progressBar.setIndicatorColor(Color.parseColor(if (isDarkMode) it.dark else it.light))
                }
            }


        // Add menu items without overriding methods in the Activity
        requireActivity().addMenuProvider(CropMenuProvider(this), viewLifecycleOwner, Lifecycle.State.RESUMED)

        // The image stays fully transparent and invisible until loading completes.
        // OverlayRefreshCallback runs whether the load finishes, fails or is cancelled.
        _binding!!.progress.show()
        _binding!!.image.alpha = 0F
        _binding!!.image.visibility = View.INVISIBLE

        // The load runs on a new CoroutineScope on the IO dispatcher, separate from the fragment's
        // lifecycle scopes, and hands the fragment itself to CropPageLoader. The completion
        // callback is attached to the Job that launch returns.
        CoroutineScope(Dispatchers.IO).launch {
            val cropPageLoader = CropPageLoader(this@PageCroppingFragment)
            cropPageLoader.load()
        }.invokeOnCompletion(OverlayRefreshCallback(this@PageCroppingFragment))
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The callback is enabled from the start. Because it is registered with the fragment as
        // lifecycle owner, it is active only while the fragment is at least STARTED and is removed
        // when the fragment is destroyed.
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val imageNAktPage: Int = LibHelper.imageNAktPage()
                LibHelper.imageGoToPage(imageNAktPage, true)
                parentFragmentManager.popBackStack()
            }
        }
        requireActivity().onBackPressedDispatcher.addCallback(this, callback)
    }

    /**
     * load according to the colorMode setting
     */
    suspend fun loadAktPageColorMode(): Boolean {
        // The color mode is read before cutting so the page can be reloaded with its mode and
        // direction. Returns true only if the cut and the reload both succeed; otherwise it
        // returns the error dialog task's result, also once the fragment has no context.
        try {
            val colorMode = ColorMode()
            LibHelper.imageGetColorModeAktPage(colorMode)
            // The image view's corner points, taken without padding, define the cut. If
            // cutByPoints returns false, the code goes straight to the error dialog and skips the
            // reload.
            if (ImageManager.cutByPoints(_binding!!.image.getPointsWithNoPadding())) {
                return if (LibHelper.imageLoadAktPageColorMode(
                        colorMode.mColorMode,
                        colorMode.mDirection
                    )
                )
                    true
                else {
                    // The log text names the color mode that was tried. The context may be null
                    // once the fragment is detached, and then the message lookup is null too.
                    awaitErrorDialog(
                        context,
                        context?.getString(R.string.error_cropping_page),
                        "FragmentPageCropping loadAktPageColorMode(${colorMode.mColorMode}) returned false",
                    )
                }
            } else {
                return awaitErrorDialog(
                    context,
                    context?.getString(R.string.error_cropping_page),
                    "FragmentPageCropping cropManual() returned false"
                )
            }
        } catch (e: Exception) {
            // Any exception, including a null binding, ends in the same error dialog and the same
            // log text as a failed cut.
            return awaitErrorDialog(
                context,
                context?.getString(R.string.error_cropping_page),
                "FragmentPageCropping cropManual() returned false"
            )
        }
    }

}
