/*
 * Lists the seven image filters as selectable thumbnails, each with a localized title and a
 * preview image. The constructor builds the filter list and turns the incoming filter id into a
 * starting index. Binding wires a click handler that reports the chosen filter and moves the
 * selected state from the stored holder to the clicked one. Each preview path comes from LibHelper
 * and is decoded on Dispatchers.Default, then shown on the view's thread with a fade-in. Bitmaps
 * are freed when holders are recycled, and holders tint their spinner and selection background
 * from the configured primary color.
 */
package de.dalrerex.sdk.ui

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.progressindicator.CircularProgressIndicator
import de.dalrerex.sdk.DalrerexSDK
import de.dalrerex.sdk.ui.ImageManager.EnFilter
import CyvaBex.coroutines.FilterSelectionListener
import CyvaBex.coroutines.ResultListener
import CyvaBex.coroutines.TitledItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Takes the listener that receives the clicked TitledItem and the filter id (an EnFilter ordinal)
 * that should start selected.
 */
internal class FilterThumbnailAdapter(
    resultListener: FilterSelectionListener,
    selectedFilterPosition: Int
) : RecyclerView.Adapter<FilterThumbnailAdapter.FilterViewHolder>() {

    private val resultListener: ResultListener? = resultListener

    /**
     * Adapter index of the selected filter, or -1 when none is; the click handler keeps it in step
     * with selectedViewHolder.
     */
    private var selectedPosition = -1
    /**
     * Filters in display order; each item's position holds the EnFilter ordinal, which is what the
     * listener receives and the preview lookup takes, not the adapter index.
     */
    internal val filters: Array<TitledItem>
    private var selectedViewHolder: FilterViewHolder? = null

    init {
        filters = arrayOf(
            TitledItem(
                EnFilter.ORIGINAL.ordinal,
                DalrerexSDK.context.getString(R.string.filter_original)
            ),
            TitledItem(
                EnFilter.ILLUSTRATION.ordinal,
                DalrerexSDK.context.getString(R.string.filter_illustration)
            ),
            TitledItem(
                EnFilter.AUTO.ordinal,
                DalrerexSDK.context.getString(R.string.filter_auto)
            ),
            TitledItem(
                EnFilter.AUTO2.ordinal,
                DalrerexSDK.context.getString(R.string.filter_auto2)
            ),
            TitledItem(
                EnFilter.TEXT.ordinal,
                DalrerexSDK.context.getString(R.string.filter_text)
            ),
            TitledItem(
                EnFilter.GRAY.ordinal,
                DalrerexSDK.context.getString(R.string.filter_gray)
            ),
            TitledItem(
                EnFilter.SW.ordinal,
                DalrerexSDK.context.getString(R.string.filter_sw)
            )
        )
        // An id matching the GRAY entry gives 5, the sixth item; an id with no match makes
        // firstOrNull return null, and indexOf(null) finds nothing in this null-free array, so no
        // item starts selected.
        selectedPosition =
            filters.indexOf(filters.firstOrNull {
                it.position == selectedFilterPosition
            })
    }


    override fun onBindViewHolder(holder: FilterViewHolder, position: Int) {
        try {
            holder.itemView.setOnClickListener {
                try {
                    // Clicking the selected item again sends no second result.
                    if (it.isSelected) {
                        return@setOnClickListener
                    }
                    // The holder's adapter position is read at click time, so the reported filter
                    // follows the item the view shows now.
                    resultListener?.onResult(
                        filters[holder.adapterPosition]
                    )
                    // The stored holder must be deselected before it is overwritten, or its view
                    // would keep showing as selected.
                    selectedViewHolder?.itemView?.isSelected = false
                    selectedPosition = holder.adapterPosition
                    selectedViewHolder = holder
                    it.isSelected = true
                } catch (e: Exception) {
                    Logger.error("FilterThumbnailAdapter onBindViewHolder() click listener Exception: $e")
                }
            }
            // Resets a reused view from selectedPosition, so a view that showed the selected
            // filter before does not carry that state to another filter.
            holder.itemView.isSelected = position == selectedPosition
            // Remembers the holder that now shows the selected item so that the next click can
            // deselect it.
            if (holder.itemView.isSelected) {
                selectedViewHolder = holder
            }
            holder.progressIndicator.show()
            holder.label.text = filters[position].title
            val coroutineScope = MainScope()
            // Stays null when the lookup throws or decoding fails; showBitmap then clears the
            // image but still hides the spinner.
            var bmp: Bitmap? = null
            coroutineScope.launch(Dispatchers.Default) {
                var path: String
                try {
                    // Passes the filter's EnFilter ordinal, not the adapter position, to get a
                    // preview file path.
                    path = LibHelper.libGetFilterPreviewImage(filters[position].position)
                    bmp = BitmapFactory.decodeFile(path)
                } catch (e: Exception) {
                    Logger.error("FilterThumbnailAdapter onBindViewHolder() getFilterPreviewImage Exception: $e")
                }
            }.invokeOnCompletion {
                try {
                    // The completion handler runs on the thread that finished the job, so the view
                    // update is posted to the view's thread. A holder rebound meanwhile keeps the
                    // thumbnail of its new filter.
                    holder.imageView.post {
                        if (holder.adapterPosition == position) showBitmap(holder, bmp)
                    }
                } catch (e: Exception) {
                    Logger.error("FilterThumbnailAdapter onBindViewHolder() setImageBitmap() Exception: $e")
                }
            }
        } catch (e: Exception) {
            Logger.error("FilterThumbnailAdapter onBindViewHolder() Exception: $e")
        }
    }

    override fun getItemCount() = filters.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterViewHolder {
        val itemView =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.filter_thumbnail, parent, false)
        return FilterViewHolder(itemView)
    }

    /**
     * Frees the bitmap of a holder leaving the screen and clears the ImageView so it never draws a
     * recycled bitmap; the next bind loads a new one.
     */
    override fun onViewRecycled(holder: FilterViewHolder) {
        super.onViewRecycled(holder)
        try {
            val currentDrawable = holder.imageView.drawable
            if (currentDrawable is BitmapDrawable) {
                val currentBitmap = currentDrawable.bitmap
                if (!currentBitmap.isRecycled)
                    currentBitmap.recycle()
            }
            holder.imageView.setImageBitmap(null)
        } catch (e: Exception) {
            Logger.error("FilterThumbnailAdapter onBindViewHolder() onViewRecycled() Exception: $e")
        }
    }

    private companion object {

        /**
         * Ends the loading state for one holder: hides the spinner, shows the bitmap, or an empty
         * image for null, and fades it in.
         */
        fun showBitmap(viewHolder: FilterViewHolder, bmp: Bitmap?) {
            viewHolder.progressIndicator.hide()
            viewHolder.imageView.setImageBitmap(bmp)
            viewHolder.imageView.visibility = View.VISIBLE
            val animation =
                AnimationUtils.loadAnimation(viewHolder.imageView.context, android.R.anim.fade_in)
            viewHolder.imageView.startAnimation(animation)
        }
    }

    class FilterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.imageView)
        val label: TextView = itemView.findViewById(R.id.textView)
        val progressIndicator: CircularProgressIndicator =
            itemView.findViewById(R.id.progressIndicator)

        init {
            // Without a configured primary color neither tint is set here.
            ActivityDalrerex.documentScannerConfiguration.colorConfig.colorPrimary?.let {
                progressIndicator.setIndicatorColor(getColorForTheme(itemView.context, it))
                // ColorStateList uses the first entry whose states match, so the selected entry
                // comes first; the negated attribute matches any view that is not selected.
                val colorStates = arrayOf(
                    intArrayOf(android.R.attr.state_selected), // Selected state
                    intArrayOf(-android.R.attr.state_selected)  // Unselected state
                )
                val colors = intArrayOf(
                    getColorForTheme(itemView.context, it),
                    ContextCompat.getColor(itemView.context, android.R.color.darker_gray)
                )
                val colorStateList = ColorStateList(colorStates, colors)
                imageView.backgroundTintList = colorStateList
            }
        }
    }
}
