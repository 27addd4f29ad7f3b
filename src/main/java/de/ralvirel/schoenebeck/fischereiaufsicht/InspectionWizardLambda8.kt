package de.ralvirel.schoenebeck.fischereiaufsicht

import androidx.compose.runtime.MutableState

/**
 * Wraps the view model and eight states so inspectionWizardAction8 can be passed as a no-argument
 * callback. Argument order must match.
 */
internal class InspectionWizardLambda8(
    private val model: AppViewModel,
    private val state: MutableState<*>,
    private val state1: MutableState<*>,
    private val state2: MutableState<*>,
    private val state3: MutableState<*>,
    private val state4: MutableState<*>,
    private val state5: MutableState<*>,
    private val state6: MutableState<*>,
    private val state7: MutableState<*>,
) : () -> Any? {
    override fun invoke(): Any? =
        inspectionWizardAction8(model, state, state1, state2, state3, state4, state5, state6, state7)
}
