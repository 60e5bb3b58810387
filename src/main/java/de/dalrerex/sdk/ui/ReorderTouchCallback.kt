/*
 * Lets the user drag pages in ReorderPagesFragment's list in all four directions, with swiping
 * turned off. During a drag only the adapter animates the moves. The library's page order changes
 * once, when the drag ends, from the start position saved in fragment.pendingPosition to the
 * holder's final position. After a move, every item is notified as changed so the rows rebind.
 */
package de.dalrerex.sdk.ui

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import de.dalrerex.sdk.DalrerexSDK

internal class ReorderTouchCallback(val fragment: ReorderPagesFragment) : ItemTouchHelper.SimpleCallback(
        ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.START or ItemTouchHelper.END,
        0
    ) {
        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            (recyclerView.adapter as ReorderPageItemAdapter).notifyItemMoved(
                viewHolder.adapterPosition,
                target.adapterPosition
            )

            // Returning true accepts each intermediate move. Only the adapter is told here; the
            // page data is moved later in clearView.
            return true
        }

        /**
         * Left empty because the swipe directions are 0, so no swipe reaches this method.
         */
        override fun onSwiped(
            viewHolder: RecyclerView.ViewHolder,
            direction: Int
        ) {
        }

        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            super.onSelectedChanged(viewHolder, actionState)
            // check if on movement
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                //  change the alpha to highlight which page is being dragged to the user.
                viewHolder?.itemView?.alpha = 0.5f
                // save start position
                fragment.pendingPosition = viewHolder?.adapterPosition
            }
        }

        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            super.clearView(recyclerView, viewHolder)
            var newposition: Int
            try {
                newposition = viewHolder.adapterPosition
                // Nothing moves when no start position was saved or the page is dropped where it
                // started. Positions are 0-based here but passed 1-based: dragging the first item
                // into the third slot calls imageMovePage(1, 3).
                if (fragment.pendingPosition != null && newposition != fragment.pendingPosition) {
                    if (!LibHelper.imageMovePage(
                            fragment.pendingPosition!! + 1,
                            newposition + 1
                        )
                    ) {
                        Logger.error(
                            "move page from ${fragment.pendingPosition!! + 1} to ${newposition + 1} failed, last error: ${
                                DalrerexSDK.getLastError()
                            }"
                        )
                    }
                    val adapter = recyclerView.adapter as ReorderPageItemAdapter
                    // Each item gets its own index as payload, so every row rebinds, even when the
                    // library move failed and was only logged.
                    for (i in 0 until adapter.itemCount) adapter.notifyItemChanged(i, i)
                }
                // Restoring the alpha and clearing pendingPosition make the next drag start fresh.
                // An exception thrown earlier in the block skips both steps.
                viewHolder.itemView.alpha = 1.0f
                fragment.pendingPosition = null
            }catch (e:Exception){
                Logger.error(
                    "FragmentReorderPages clearView Exception: $e"
                )
            }
        }
    }
