package de.ralvirel.schoenebeck.fischereiaufsicht

// Maps a list index to the content type of the item at that index.
class RecentInspectionsHomeItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws; the type follows the item, not its position.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
