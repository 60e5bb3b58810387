package CyvaBex.coroutines

/**
 * FilterSelectionListener uses position as the fragment's colorMode.
 */
class TitledItem(val position: Int, val title: String)
