/*
 * Opens table, signature, image and chart fields one after another in a Form with openInline. Each
 * full view must replace the field list within the one window, and closing it must bring the list
 * back. Each tuple names the field id, the tag clicked to open, a tag only the full view has, and
 * the tag clicked to close. Host counts the focus and blur events of each field.
 */
package telriren

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

/** With openInline, a table, signature, image and chart open inside Form, not in a dialog. */
class FormInlineTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun tableSignatureImageAndChartOpenInPlaceOfTheFieldListAndCloseBackToIt() {
        val host = Host()
        rule.showForm(formDoc(
            """{"id": "tbl", "type": "table", "title": "Parts", "columns": [{"id": "c1", "type": "text", "title": "Part"}],
                "value": [{"id": "r1", "cells": {"c1": "Bolt"}}]},
               {"id": "sig", "type": "signature", "title": "Sign here"},
               {"id": "img", "type": "image", "title": "Photos", "value": [{"id": "i1", "url": "file:/none/x.png", "fileName": "x.png"}]},
               {"id": "ch", "type": "chart", "title": "Trend",
                "value": [{"id": "l1", "title": "Line", "points": [{"id": "pt1", "x": 1, "y": 2}]}]}""",
            listOf("tbl", "sig", "img", "ch"),
        )) { Form(it, openInline = true, onFocus = host.onFocus, onBlur = host.onBlur) }

        listOf(
            listOf("tbl", "comp-preview-body-tbl", "comp-full-tbl", "tbl-full-close"),
            listOf("sig", "comp-input-sig", "signature-capture-sig", "signature-close-sig"),
            listOf("img", "comp-preview-body-button-img", "comp-dialog-title-img", "comp-dialog-close-img"),
            listOf("ch", "comp-open-ch", "chart-add-point-l1", "chart-done-ch"),
        ).forEach { (id, open, body, close) ->
            rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasTestTag(open))
            rule.onNodeWithTag(open).performClick()
            rule.onNodeWithTag(body).assertIsDisplayed()
            // A single root shows that nothing opened in a dialog or popup window.
            rule.onAllNodes(isRoot()).assertCountEquals(1)
            // The opening control is gone, so the full view took the place of the field list.
            rule.onNodeWithTag(open).assertDoesNotExist()
            rule.onNodeWithTag(close).performClick()
            rule.onNodeWithTag(body).assertDoesNotExist()
            // Opening gives one focus and closing one blur; the counts accumulate over the loop
            // but are filtered by this field's id.
            assertEquals("focus and blur of $id", listOf(1, 1),
                listOf(host.focuses.fieldIds.count { it == id }, host.blurs.fieldIds.count { it == id }))
        }
    }
}
