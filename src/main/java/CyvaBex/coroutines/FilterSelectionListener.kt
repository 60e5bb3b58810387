/*
 * Reacts to a filter pick by setting skipPageSync and storing the item's position as colorMode. It
 * then loads that filter in the fragment's scope.
 */
package CyvaBex.coroutines

import de.dalrerex.sdk.ui.FilterFragment
import de.dalrerex.sdk.ui.LoadFilterCoroutine
import kotlinx.coroutines.launch

class FilterSelectionListener(private val owner: FilterFragment) : ResultListener {
    override fun onResult(item: TitledItem) {
        val filterFragment = owner
        filterFragment.skipPageSync = true
        val position = item.position
        filterFragment.colorMode = position
        filterFragment.scope.launch {
            LoadFilterCoroutine(position, filterFragment).run()
        }
    }

}
