package de.dalrerex.sdk.ui

import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.viewbinding.ViewBindings
import com.google.android.material.transition.MaterialSharedAxis
import CyvaBex.binding.GridBinding
import CyvaBex.coroutines.ReorderPageClickHandler
import CyvaBex.coroutines.ReorderMenuProvider
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ReorderPagesFragment : Fragment() {

    private var binding: GridBinding? = null
    internal var pendingPosition: Int? = null

    companion object {
        private var instanceCount = 0
    }

    /**
     * Built lazily, so one helper and callback serve the fragment and are first created when the
     * grid is set up after the store step.
     */
    private val itemTouchHelper by lazy {
        // Moves the page in the engine once, when the drag ends.
        ItemTouchHelper(ReorderTouchCallback(this))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enterTransition = MaterialSharedAxis(MaterialSharedAxis.Z, true)
        returnTransition = MaterialSharedAxis(MaterialSharedAxis.Z, false)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        requireActivity().apply {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            title = this@ReorderPagesFragment.getString(R.string.reorder_fragment_title)
        }

        // Inflated without a parent, so layout params from the XML root are not applied; the root
        // must be a FrameLayout or the cast below throws.
        val root =
            layoutInflater.inflate(
                R.layout.fragment_reorder_pages, null, false
            )
        val recyclerView: AutofitRecyclerView? = ViewBindings.findChildViewById(root, R.id.recycler_view)
        // A layout without recycler_view fails here, naming the missing id, rather than later on
        // first use.
        if (recyclerView == null) {
            throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(R.id.recycler_view)}")
        }

        binding = GridBinding(root as FrameLayout, recyclerView)

        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireActivity().addMenuProvider(ReorderMenuProvider(this), viewLifecycleOwner, Lifecycle.State.RESUMED)

        // make sure changes on document are stores in akt-doc so that we can restore this state
        // in the OnBackPressedDispatcher
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            if (!LibHelper.imageStoreAktToOrgCut()) {
                Logger.error("FragmentReorderPages ImageManager.storeAktToOrgCut() failed")
            }
        }.invokeOnCompletion {
            // This runs on any completion, including a failed store, and only then are the adapter
            // and drag helper attached, so pages cannot be reordered before the state is saved.
            // Once the view is gone, there is no grid left to set up.
            binding?.grid?.apply {
                setHasFixedSize(true)
                adapter = ReorderPageItemAdapter(ReorderPageClickHandler(this@ReorderPagesFragment), ReorderAllDeletedHandler(this@ReorderPagesFragment))
                itemTouchHelper.attachToRecyclerView(this)
            }
        }

    }

    // Callback triggered on Back press
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Bound to this fragment's lifecycle, so the callback is removed together with the
        // fragment.
        requireActivity().onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(
                true // default to enabled
            ) {
                override fun handleOnBackPressed() {

                    if (BuildConfig.DEBUG) Logger.debug(
                        "FragmentReorderPages onBackPressed instances:$instanceCount"
                    )
                    // Restore akt image, as we started reordering
                    LibHelper.imageGoToPage(LibHelper.imageNAktPage(), ignoreSamePage = true)
                    // Popped only after the page is restored, so the previous screen sees the
                    // restored state.
                    parentFragmentManager.popBackStack()
                }
            })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The adapter is dropped before the binding, so the grid no longer references it once the
        // view is gone.
        binding!!.grid.adapter = null
        binding = null
    }
}
