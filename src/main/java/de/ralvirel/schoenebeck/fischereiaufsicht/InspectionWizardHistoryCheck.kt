/*
 * Each invoke forwards to checkWizardHistory, which reads the eight states at call time rather
 * than at construction. One instance therefore stays current while the user keeps typing.
 */
package de.ralvirel.schoenebeck.fischereiaufsicht

import androidx.compose.runtime.MutableState

/**
 * Wraps the view model and eight states so checkWizardHistory can be passed as a no-argument
 * callback to the history check button and the licence field's search key. Argument order must
 * match.
 */
internal class InspectionWizardHistoryCheck(
    private val model: AppViewModel,
    private val license: MutableState<*>,
    private val first: MutableState<*>,
    private val last: MutableState<*>,
    private val zip: MutableState<*>,
    private val street: MutableState<*>,
    private val nr: MutableState<*>,
    private val city: MutableState<*>,
    private val phone: MutableState<*>,
) : () -> Any? {
    override fun invoke(): Any? =
        checkWizardHistory(model, license, first, last, zip, street, nr, city, phone)
}
