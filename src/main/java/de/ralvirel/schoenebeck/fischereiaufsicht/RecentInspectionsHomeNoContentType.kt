package de.ralvirel.schoenebeck.fischereiaufsicht

// Default content type for list items: none.
object RecentInspectionsHomeNoContentType : (Any?) -> Nothing? {
    /**
     * Null for every item puts all rows into one shared content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
