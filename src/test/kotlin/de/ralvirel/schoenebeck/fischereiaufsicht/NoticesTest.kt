/*
 * Checks that opening an unread notice marks it read at the test server and clears its unread
 * state in the app.
 */
package de.ralvirel.schoenebeck.fischereiaufsicht

import org.junit.Test

class NoticesTest : AppTest() {
    @Test
    fun openingTheUnreadNoticeMarksItReadAtTheServer() {
        login()
        // The MORE tab's badge shows the number of unread notices.
        waitUntil { vm.state.value.unreadNoticeIds == setOf(1L) }
        tab("Mehr")
        show("Ungelesen")
        click("Schonzeit Zander")
        show("Vom 1. April bis 31. Mai ist der Zander geschont.", substring = true)
        // The pair is user 1 and notice 1.
        waitUntil { (1L to 1L) in server.reads && !exists("Ungelesen") && vm.state.value.unreadNoticeIds.isEmpty() }
    }
}
