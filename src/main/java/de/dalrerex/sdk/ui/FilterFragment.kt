/*
 * Shows a page's filter preview and a horizontal list of filter thumbnails. onViewCreated starts
 * two IO coroutines: reloadFilterImage, and FilterPreviewLoader. When the loader finishes,
 * FilterColorModeScroller picks the current page's colour mode and fills the list. Errors from any
 * step go through showError, which marks hasError and leaves the screen via the fragment's
 * MainScope. A back press either applies the filter to all pages and then pops, or re-syncs the
 * current page and pops at once.
 */
package de.dalrerex.sdk.ui

import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.transition.MaterialSharedAxis
import de.dalrerex.sdk.Document
import CyvaBex.binding.SelectableItemBinding
import CyvaBex.coroutines.FilterMenuProvider
import CyvaBex.coroutines.PopBackStackCallback
import CyvaBex.coroutines.showErrorAndLeaveFilter
import CyvaBex.coroutines.reloadFilterImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class FilterFragment : Fragment() {

    /**
     * This is non-null only between onCreateView and onDestroyView; the force-unwraps throughout
     * depend on that window.
     */
    internal var binding: SelectableItemBinding? = null
    /**
     * It is cancelled in onDestroy, which also stops any pending error coroutine or all-pages job
     * launched on it.
     */
    internal val scope = MainScope()

    internal var colorMode: Int = 0
    /**
     * When true, a back press without the checkbox skips the LibHelper.imageGoToPage re-sync.
     */
    internal var skipPageSync: Boolean = false
    /**
     * This is set before the error coroutine launches, so FilterColorModeScroller sees it even if
     * the error screen has not appeared yet.
     */
    internal var hasError: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enterTransition = MaterialSharedAxis(MaterialSharedAxis.Z, true)
        returnTransition = MaterialSharedAxis(MaterialSharedAxis.Z, false)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        requireActivity().title = getString(R.string.filter_fragment_title)


        binding = SelectableItemBinding.inflate(layoutInflater)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val fragBinding = binding!!
        fragBinding.imageView.restoreState = true
        fragBinding.imageView.isPageChanging = true
        fragBinding.imageView.mPageNumberTextView.visibility = View.INVISIBLE
        // It runs independently of the preview load below; neither coroutine waits for the other.
        CoroutineScope(Dispatchers.IO).launch { reloadFilterImage(this@FilterFragment) }
        // set recycler layout horizontal
        var layoutManager = LinearLayoutManager(requireActivity(), LinearLayoutManager.HORIZONTAL, false)
        fragBinding.recyclerView.layoutManager = layoutManager
        val job = CoroutineScope(Dispatchers.IO).launch { FilterPreviewLoader(this@FilterFragment).load() }
        // The scroller runs whenever the job ends. FilterPreviewLoader catches its own exceptions,
        // so failures arrive through hasError rather than the throwable.
        job.invokeOnCompletion(FilterColorModeScroller(this))
        // The frame is made visible only for documents with more than one page; otherwise it keeps
        // its inflated visibility.
        if (Document.pageCount() > 1) {
            fragBinding.frame.visibility = View.VISIBLE
        }
        // Tied to viewLifecycleOwner, the menu is active while the view is at least RESUMED and
        // goes away with the view.
        requireActivity().addMenuProvider(FilterMenuProvider(this), viewLifecycleOwner, Lifecycle.State.RESUMED)

        val cxt = requireContext()
        // Only when a secondary colour is configured is the checkbox tinted, using the dark value
        // in night mode; Color.parseColor throws on a string it cannot parse.
        val colorSecondary = (ActivityDalrerex.documentScannerConfiguration.colorConfig).colorSecondary
        colorSecondary?.let {
            val isNight = (cxt.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                    Configuration.UI_MODE_NIGHT_YES
            fragBinding.checkBox.buttonTintList = ColorStateList.valueOf(
                Color.parseColor(if (isNight) it.dark else it.light)
            )
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The image view is disposed and the adapter detached while the binding is still
        // reachable, and only then is the binding dropped.
        this.binding!!.also {
            it.imageView.dispose()
            it.recyclerView.adapter = null
            binding = null
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }

    override fun onAttach(context: android.content.Context) {
        super.onAttach(context)
        // Registered with this fragment as the lifecycle owner, the callback only intercepts back
        // presses while the fragment is started.
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {

                // Checked means the filter is applied to every page first; the pop happens in the
                // completion handler, which also runs if the scope is cancelled.
                if (binding!!.checkBox.isChecked) {
                    scope.async { FilterAllPagesCoroutine(this@FilterFragment).run() }.invokeOnCompletion(
                        PopBackStackCallback(
                            this@FilterFragment
                        )
                    )
                } else {
                    if (!skipPageSync) {
                        // The current page index is passed back to imageGoToPage to re-sync it
                        // before leaving.
                        LibHelper.imageGoToPage(LibHelper.imageNAktPage(), true)
                    }
                    parentFragmentManager.popBackStack()
                }
            }
        }
        requireActivity().onBackPressedDispatcher.addCallback(this, callback)
    }


    companion object {
        @JvmStatic
        fun showError(self: FilterFragment, msg: String, logMsg: String) {
            self.hasError = true
            self.scope.launch {
                showErrorAndLeaveFilter(
                    self,
                    msg,
                    logMsg
                )
            }
        }

    }
}
