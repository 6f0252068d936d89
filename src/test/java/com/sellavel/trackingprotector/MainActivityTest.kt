/*
 * Drives the running app through Robolectric and Compose test rules and checks the main screen,
 * the drawer into settings, each of the three actions and the persistence of every setting. Each
 * test starts from an empty settings file, so defaults apply. Launched activities are read from
 * the application's shadow, clipboard contents from the system service, and stored values straight
 * from the DataStore. Polling helpers wait up to five seconds because writes and reads finish
 * asynchronously.
 */
package com.sellavel.trackingprotector

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Clears the DataStore before each test, so a value written by one test never shows up as a
     * non-default in the next.
     */
    @Before
    fun clearSettings() = runBlocking<Unit> { app.settingsDataStore.edit { it.clear() } }

    /**
     * Reads the raw stored value, which is null when the key was never written, with no default
     * applied.
     */
    private fun <T> stored(key: Preferences.Key<T>): T? = runBlocking { app.settingsDataStore.data.first()[key] }

    private fun <T> waitForStored(key: Preferences.Key<T>, value: T) = rule.waitUntil(5000) { stored(key) == value }

    /**
     * Waits until the index-th node carrying label also has text; index picks among fields that
     * share a label, such as the four action dropdowns.
     */
    private fun waitForField(label: String, text: String, index: Int = 0) =
        rule.waitUntil(5000) { hasText(text).matches(rule.onAllNodes(hasText(label))[index].fetchSemanticsNode()) }

    private fun openSettings() {
        rule.onNodeWithContentDescription("Open").performClick()
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("TrackingProtector Settings").assertIsDisplayed()
    }

    private fun exitSettings() = rule.onNodeWithContentDescription("Exit Settings").performClick()

    private fun tapOnInput(button: String, text: String) {
        rule.onNodeWithText("Enter URL").performTextInput(text)
        rule.onNodeWithText(button).performClick()
    }

    /**
     * Waits until an activity launch is recorded, then pops it from the queue, so the next call
     * sees the following launch.
     */
    private fun nextStartedIntent(): Intent {
        rule.waitUntil(5000) { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun startShowsMainScreen() {
        // The title can match more than once, so the first match is taken; the second belongs to
        // the drawer header, as drawerOpensSettings checks.
        rule.onAllNodesWithText("Tracking Protector")[0].assertIsDisplayed()
        rule.onNodeWithText("Hello World!").assertIsDisplayed()
        rule.onNodeWithText("Enter URL").assertIsDisplayed()
        listOf("Share", "Copy", "Open").forEach { rule.onNodeWithText(it).assertIsDisplayed() }
    }

    @Test
    fun drawerOpensSettings() {
        rule.onNodeWithContentDescription("Open").performClick()
        rule.onAllNodesWithText("Tracking Protector")[1].assertIsDisplayed()
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("TrackingProtector Settings").assertIsDisplayed()
        listOf("Share icon action", "Click action", "Double tap action", "Long press action", "Drag item action", "Preview size")
            .forEach { rule.onNodeWithText(it).assertIsDisplayed() }
    }

    @Test
    fun exitSettingsReturnsToMainScreen() {
        openSettings()
        exitSettings()
        rule.onNodeWithText("Enter URL").assertIsDisplayed()
    }

    @Test
    fun shareSendsTextToDefaultPackage() {
        tapOnInput("Share", "https://example.com")
        val intent = nextStartedIntent()
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertEquals("https://example.com", intent.getStringExtra(Intent.EXTRA_TEXT))
        // Matches DefaultSharePackage, since the settings were cleared.
        assertEquals("com.google.android.gm", intent.`package`)
    }

    @Test
    fun copyPutsTextOnClipboard() {
        tapOnInput("Copy", "https://example.com")
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("https://example.com", clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun openViewsUrl() {
        tapOnInput("Open", "https://example.com")
        val intent = nextStartedIntent()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.com", intent.dataString)
    }

    @Test
    fun emptyFieldDoesNothing() {
        // Taps all three buttons with an empty field; no activity should start and the clipboard
        // should stay empty.
        listOf("Share", "Copy", "Open").forEach { rule.onNodeWithText(it).performClick() }
        rule.waitForIdle()
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse((app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).hasPrimaryClip())
    }

    @Test
    fun sharePackageIsStoredAndUsed() {
        openSettings()
        // The field shows the default until something is stored.
        waitForField("Share Action App Package", "com.google.android.gm")
        rule.onNodeWithText("Share Action App Package").performTextReplacement("com.example.share")
        waitForStored(PreferenceKeys.activeSharePackage, "com.example.share")
        // Leaving and reopening settings shows that the value is read back from storage, not kept
        // in screen state.
        exitSettings()
        openSettings()
        waitForField("Share Action App Package", "com.example.share")
        exitSettings()
        tapOnInput("Share", "https://example.com")
        assertEquals("com.example.share", nextStartedIntent().`package`)
    }

    @Test
    fun actionDropDownsStorePickedAction() {
        val keys = listOf(PreferenceKeys.clickAction, PreferenceKeys.doubleClickAction, PreferenceKeys.longPressAction, PreferenceKeys.dragAction)
        val picks = listOf(Actions.COPY, Actions.OPEN, Actions.OPEN, Actions.COPY)
        openSettings()
        // For dropdown i, the test opens it, picks the option by lowercase name and expects that
        // option's ordinal to be stored; for example, OPEN stores 2.
        keys.indices.forEach { i ->
            waitForField("Select Action", "share", i)
            val field = rule.onAllNodes(hasText("Select Action"))[i]
            field.performClick()
            // onLast takes the menu entry when the same text also appears in a field.
            rule.onAllNodesWithText(picks[i].name.lowercase()).onLast().performClick()
            field.performClick()
            waitForStored(keys[i], picks[i].ordinal)
        }
        exitSettings()
        openSettings()
        // After reopening, each dropdown shows the picked name, read back from its ordinal.
        picks.indices.forEach { waitForField("Select Action", picks[it].name.lowercase(), it) }
    }

    @Test
    fun previewSizeStoresWholeNumbers() {
        openSettings()
        // The default preview size shown is 1.
        waitForField("Size of the Preview", "1")
        val field = rule.onNodeWithText("Size of the Preview")
        field.performTextReplacement("5")
        waitForStored(PreferenceKeys.previewSize, 5)
        field.performTextReplacement("abc")
        // Text that is not a whole number is stored as 0.
        waitForStored(PreferenceKeys.previewSize, 0)
    }

    @Test
    fun sharePackageIsStoredTrimmedWhileTypedTextStays() {
        openSettings()
        waitForField("Share Action App Package", "com.google.android.gm")
        val field = rule.onNodeWithText("Share Action App Package")
        field.performTextReplacement("   ")
        // Whitespace-only input is stored as an empty string.
        waitForStored(PreferenceKeys.activeSharePackage, "")
        "https://a.b  ".forEach { field.performTextInput(it.toString()) }
        waitForStored(PreferenceKeys.activeSharePackage, "https://a.b")
        // The field keeps the untrimmed text, leading spaces included, while storage holds it
        // trimmed.
        field.assert(hasText("   https://a.b  "))
    }
}
