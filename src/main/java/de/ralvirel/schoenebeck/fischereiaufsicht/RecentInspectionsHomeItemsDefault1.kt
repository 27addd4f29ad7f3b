package de.ralvirel.schoenebeck.fischereiaufsicht

// Default content type for list items: none.
object RecentInspectionsHomeItemsDefault1 : Function1<Any?, Nothing?> {
    /**
     * Null for every item puts all rows into one shared content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
