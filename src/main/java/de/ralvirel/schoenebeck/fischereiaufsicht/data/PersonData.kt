package de.ralvirel.schoenebeck.fischereiaufsicht.data

/**
 * Personendaten; alle Felder sind standardmäßig leer.
 */
data class PersonData(
    val firstName: String = "",
    val lastName: String = "",
    val street: String = "",
    val houseNumber: String = "",
    val postalCode: String = "",
    val city: String = "",
    val phone: String = "",
    val club: String = ""
)
