/*
 * Action object that clears the view model's error by calling clearError.
 */
package de.ralvirel.schoenebeck.fischereiaufsicht

internal class InspectionWizardClearErrorAction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.clearError()
    }
}
