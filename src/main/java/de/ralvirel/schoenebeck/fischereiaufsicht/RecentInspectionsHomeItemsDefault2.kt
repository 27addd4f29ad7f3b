package de.ralvirel.schoenebeck.fischereiaufsicht

// Maps a list index to the key of the item at that index.
class RecentInspectionsHomeItemsDefault2(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    /**
     * An index outside items throws; the key follows the item, not its position.
     */
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
