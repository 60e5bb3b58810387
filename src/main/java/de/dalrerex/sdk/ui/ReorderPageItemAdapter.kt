/*
 * Lists the document's pages for rearranging, each with a stamp image and an optional delete
 * button. The page list starts as numbers 1 to Document.pageCount() and is only shortened by
 * deletions, which remove the page through LibHelper first and then renumber the remaining
 * entries. Each full bind loads the stamp on Dispatchers.Default into a shared reference that a
 * completion handler hands to the view. After a delete every remaining item gets an Int payload,
 * and the payload bind refreshes its number text and click handlers for the new index.
 */
package de.dalrerex.sdk.ui

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import de.dalrerex.sdk.Document
import CyvaBex.coroutines.Action
import CyvaBex.coroutines.PageClickListener
import CyvaBex.coroutines.PageNumber
import CyvaBex.coroutines.ReorderPageClickHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

internal class ReorderPageItemAdapter(
    clickListener: ReorderPageClickHandler,
    allPagesDeletedListener: Action
) :
    RecyclerView.Adapter<ReorderPageItemAdapter.ReorderViewHolder>() {

    private val pageClickListener: PageClickListener? = clickListener
    private val allPagesDeletedListener: Action? = allPagesDeletedListener
    /**
     * One entry per page; after each delete, entry i holds page i + 1, the 1-based number that
     * LibHelper and the click listener use.
     */
    internal val pages = mutableListOf<PageNumber>()

    init {
        for (page in 1..Document.pageCount()) {
            pages.add(PageNumber(page))
        }
    }

    override fun getItemCount() = pages.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReorderViewHolder {
        val itemView =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.reorder_page_item, parent, false)
        return ReorderViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ReorderViewHolder, position: Int) {
        try {
            addClickListener(holder, position)
            // The stamp loads off the main thread; the poster sets it with the page number.
            val bitmapRef = Ref.ObjectRef<Bitmap>()
            // The ObjectRef is written by the loader on the background thread and read by the
            // poster after the job ends.
            MainScope().launch(Dispatchers.Default) {
                ReorderStampLoader(this@ReorderPageItemAdapter, position, bitmapRef).load()
            }.invokeOnCompletion(ReorderBitmapPoster(holder, bitmapRef, this@ReorderPageItemAdapter, position))
        } catch (e: Exception) {
            Logger.error("ReorderPageItemAdapter onBindViewHolder() Exception: $e")
        }
    }

    /**
     * With an Int payload only update the page number text
     */
    override fun onBindViewHolder(
        holder: ReorderViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // Queued payloads may arrive together; only the last counts, and an empty list yields null
        // and so a full bind.
        val payload = payloads.lastOrNull()
        if (payload is Int) {
            // The click handlers capture position, so they are set again with the new index.
            addClickListener(holder, position)
            // The payload is the item's new index: with two pages left, payload 1 gives page 2 and
            // the text "2 / 2".
            val page = payload + 1
            pages[payload].page = page
            holder.pageNumberView.text = "$page / ${holder.adapter.pages.size}"
        } else {
            onBindViewHolder(holder, position)
        }
    }

    private fun addClickListener(holder: ReorderViewHolder, position: Int) {
        try {
            holder.itemView.setOnClickListener(null)
            // A rebound view starts unselected, whatever page it showed before.
            holder.itemView.isSelected = false
            holder.itemView.setOnClickListener {
                try {
                    // Repeat clicks on an already selected item are ignored until the view is
                    // bound again.
                    if (it.isSelected) {
                        return@setOnClickListener
                    }
                    // Reports the 1-based page number, not the adapter index.
                    pageClickListener?.onPageClick(pages[position].page)
                    it.isSelected = true
                } catch (e: Exception) {
                    Logger.error("ReorderPageItemAdapter clicklistener Exception: $e")
                }
            }
            // The delete handler is attached only when the holder's init made the button visible.
            if (holder.deleteButton.visibility == View.VISIBLE) {
                holder.deleteButton.setOnClickListener(null)
                holder.deleteButton.setOnClickListener {
                    try {
                        val pageNumber = pages[position].page
                        // On failure the list and the view stay as they were.
                        if (!LibHelper.imageRemovePage(pageNumber)) {
                            Logger.error("ReorderPageItemAdapter deleteButton removePage $pageNumber failed")
                            return@setOnClickListener
                        } else {
                            pages.removeAt(position)
                            // Deleting the last page hands control to allPagesDeletedListener and
                            // returns before any notify call.
                            if (pages.size == 0) {
                                allPagesDeletedListener?.onComplete()
                                return@setOnClickListener
                            }
                            // With pages 1, 2, 3 and position 1 deleted, the library removes page
                            // 2, the list keeps [1, 3] and renumbers to [1, 2], then item 1 is
                            // removed and items 0 and 1 get payloads 0 and 1.
                            for (p in 0 until pages.size) {
                                pages[p].page = p + 1
                            }
                            notifyItemRemoved(position)
                            for (i in 0 until pages.size) {
                                notifyItemChanged(i, i)
                            }
                        }
                    } catch (e: Exception) {
                        Logger.error("ReorderPageItemAdapter deleteButton clicklistener Exception: $e")
                    }
                }
            }
        } catch (e: Exception) {
            Logger.error("ReorderPageItemAdapter addClickListener() Exception: $e")
        }
    }

    /**
     * Frees the stamp bitmap of a holder leaving the screen and clears the ImageView so it never
     * draws a recycled bitmap.
     */
    override fun onViewRecycled(holder: ReorderViewHolder) {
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
            Logger.error("ReorderPageItemAdapter onBindViewHolder() onViewRecycled() Exception: $e")
        }
    }

    /**
     * Inner so each holder can reach the adapter's page list for the total shown in the number
     * text.
     */
    inner class ReorderViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        val adapter = this@ReorderPageItemAdapter
        val imageView: ImageView = itemView.findViewById(R.id.imageView)
        val pageNumberView: TextView = itemView.findViewById(R.id.textViewPageNumber)
        val deleteButton: FloatingActionButton = itemView.findViewById(R.id.deleteButton)

        /**
         * The page-edit configuration decides once per holder whether the delete button shows and
         * whether the page number is hidden.
         */
        init {
            // show delete button
            if (ActivityDalrerex.documentScannerConfiguration.pageEditConfig.pageArrangementShowDeleteButton) {
                deleteButton.visibility = View.VISIBLE
            }

            // show page number
            if (!ActivityDalrerex.documentScannerConfiguration.pageEditConfig.pageArrangementShowPageNumber) {
                pageNumberView.visibility = View.GONE
            }
        }
    }
}
