package com.example.chessapp

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

// The start command (`mvn -B -ntp test -Dtest=StartApp`): starts MainActivity under Robolectric and prints the
// texts the main menu shows. It is also the suite's start test.
@RunWith(AndroidJUnit4::class)
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun `the app starts on the main menu`() {
        rule.waitForIdle()
        rule.onNodeWithText(rule.activity.getString(R.string.quick_game_title)).assertIsDisplayed()
        println("Main menu:")
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }.forEach { println("  $it") }
    }
}
