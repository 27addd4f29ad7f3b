package de.ralvirel.schoenebeck.fischereiaufsicht

// Maps a list index to the key of the item at that index.
class RecentInspectionsHomeItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside items throws; the key follows the item, not its position.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
