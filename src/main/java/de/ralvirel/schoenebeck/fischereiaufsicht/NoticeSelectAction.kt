/*
 * Selection action for one notice: reports its id to markRead, then makes it the selected notice
 * in the shared state.
 */
package de.ralvirel.schoenebeck.fischereiaufsicht

import androidx.compose.runtime.MutableState
import de.ralvirel.schoenebeck.fischereiaufsicht.data.NoticeDto

internal class NoticeSelectAction(
    private val markRead: (Long) -> Unit,
    private val notice: NoticeDto,
    private val selected: MutableState<NoticeDto?>,
) : () -> Unit {
    override fun invoke() {
        markRead(notice.id)
        selected.value = notice
    }
}
