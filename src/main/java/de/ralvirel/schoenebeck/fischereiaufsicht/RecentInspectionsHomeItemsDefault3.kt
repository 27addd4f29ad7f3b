package de.ralvirel.schoenebeck.fischereiaufsicht

// Maps a list index to the content type of the item at that index.
class RecentInspectionsHomeItemsDefault3(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * An index outside items throws; the type follows the item, not its position.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
