/*
 * Turns on board coordinates and picks the board tagged board3 in the About tab's appearance card.
 * It then recreates the activity and checks that both choices are still selected and the preview
 * still labels its files. recreate() rebuilds the whole UI, so the choices have to come back from
 * stored state.
 */
package com.example.chessapp.ui

import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.chessapp.MainActivity
import com.example.chessapp.R
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppearanceTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun text(id: Int) = rule.onNodeWithText(rule.activity.getString(id))

    @Test fun choicesShowOnTheBoardAndSurviveARestart() {
        text(R.string.nav_about).performClick()
        text(R.string.appearance_title).performScrollTo().performClick()
        text(R.string.appearance_coordinates).performScrollTo().performClick()
        rule.onNodeWithTag("board3").performScrollTo().performClick()
        // The preview board follows at once: its files are labelled.
        rule.onNodeWithText("h").assertExists()

        // Recreation runs the activity's lifecycle again inside the same test, and the compose
        // tree is built anew.
        rule.activityRule.scenario.recreate()
        text(R.string.appearance_coordinates).performScrollTo().assertIsOn()
        rule.onNodeWithTag("board3").assertIsSelected()
        rule.onNodeWithText("h").assertExists()
    }
}
