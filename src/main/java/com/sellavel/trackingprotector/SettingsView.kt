/*
 * Builds a Compose settings screen in which each row pairs a label with an editor tied to one
 * preference key. SettingsView stacks the rows through SettingsElement. ActionDropDown,
 * NumericInput and TextInput each build a PreferencesDatabase from MainActivity.appContext and
 * start a coroutine during composition that reads the stored value with first(). Each then writes
 * every edit back in another coroutine from the same remembered scope. Actions are stored as Int
 * indices, the preview size as an Int, and the share package as a trimmed String.
 */
package com.sellavel.trackingprotector

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Create
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Supplies the trailing icon for each drop-down item, covering SHARE, COPY and OPEN. Every action
 * listed in ActionArray needs an entry here, because ActionDropDown looks icons up with !!.
 */
val ActionIcons: HashMap<Actions, ImageVector> = hashMapOf(
    Actions.SHARE to Icons.Filled.Share,
    Actions.COPY to Icons.Filled.Create,
    Actions.OPEN to Icons.Filled.ExitToApp
)

/**
 * Draws the top bar and the column of setting rows. Leaving is up to the caller: the back arrow
 * only invokes onExitSettings.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsView(onExitSettings: () -> Unit) {
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                colors = TopAppBarDefaults.smallTopAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer,
                    titleContentColor = MaterialTheme.colorScheme.primary,
                ),
                title = { Text("TrackingProtector Settings") },
                navigationIcon = {
                    IconButton(onClick = { onExitSettings() }) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = "Exit Settings")
                    }
                }
            )
        },
        content = { innerPadding ->
            Column(
                modifier = Modifier
                    .padding(innerPadding)
                    .fillMaxSize()
                    .padding(vertical = 16.dp, horizontal = 24.dp),
            ) {
                // The share row stores a String under activeSharePackage and falls back to
                // DefaultSharePackage when nothing is stored. The four rows below each bind their
                // own Int key, so click, double tap, long press and drag can each be set to a
                // different action.
                SettingsElement(stringResource(R.string.settings_use_share_icon_action)) { TextInput("Share Action App Package", PreferenceKeys.activeSharePackage, DefaultSharePackage) }
                HorizontalDivider()
                SettingsElement(stringResource(R.string.settings_click_action)) { ActionDropDown("Select Action", PreferenceKeys.clickAction) }
                HorizontalDivider()
                SettingsElement(stringResource(R.string.settings_double_tap_action)) { ActionDropDown("Select Action", PreferenceKeys.doubleClickAction) }
                HorizontalDivider()
                SettingsElement(stringResource(R.string.settings_long_press_action)) { ActionDropDown("Select Action", PreferenceKeys.longPressAction) }
                HorizontalDivider()
                SettingsElement(stringResource(R.string.settings_drag_item_action)) { ActionDropDown("Select Action", PreferenceKeys.dragAction) }
                HorizontalDivider()
                // The preview size is read with a fallback of 1 when no value is stored yet.
                SettingsElement(stringResource(R.string.settings_preview_size)) { NumericInput("Size of the Preview", PreferenceKeys.previewSize) }
            }
        }
    )
}

/**
 * Keeps every row 64dp tall. The label takes the leftover width through weight(1f), while the
 * editor always gets a fixed 200dp box, so long labels shrink instead of the editor.
 */
@Composable
fun SettingsElement(text: String, content: @Composable() () -> Unit) {
    Row(
        modifier = Modifier
            .height(64.dp)
            .padding(horizontal = 4.dp, vertical = 0.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            modifier = Modifier
                .weight(1f)
                .wrapContentSize(align = Alignment.CenterStart),
            fontSize = 18.sp,
        )
        Box(modifier = Modifier.width(200.dp)) {
            content()
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ActionDropDown(name: String, prefKey: Preferences.Key<Int>) {
    // The scope is remembered across recompositions, so coroutines launched from it are cancelled
    // when this drop-down leaves the composition.
    val coroutineScope = rememberCoroutineScope()
    val database = PreferencesDatabase(MainActivity.appContext)
    val expanded = remember { mutableStateOf(false) }
    // Shows NONE until the first read below finishes.
    val selectedOption = remember { mutableStateOf(Actions.NONE) }

    // This runs on every recomposition, not only the first. Each run reads the stored index once
    // and maps it through Actions.fromIndex, using SHARE's ordinal when the key is unset.
    coroutineScope.launch {
        selectedOption.value = Actions.fromIndex(database.getPreference(prefKey, Actions.SHARE.ordinal).first())
    }

    ExposedDropdownMenuBox(
        expanded = expanded.value,
        onExpandedChange = { expanded.value = !expanded.value },
        modifier = Modifier.padding(4.dp)
    ) {
        // The field is read-only and its onValueChange does nothing, so the only way to change the
        // value is picking from the menu. It shows the enum name in lower case, e.g. SHARE as
        // "share".
        TextField(
            value = selectedOption.value.name.lowercase(),
            onValueChange = { },
            readOnly = true,
            modifier = Modifier.menuAnchor(),
            label = { Text(name) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value) }
        )
        ExposedDropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false}
        ) {
            // The value written is the item's position in ActionArray, which is later read back
            // through Actions.fromIndex. Both must use the same numbering, or a saved choice would
            // reload as a different action.
            ActionArray.forEachIndexed { index, action ->
                DropdownMenuItem(modifier = Modifier.padding(horizontal = 8.dp).height(48.dp).fillMaxWidth(),
                    text = { Text(action.name.lowercase()) },
                    onClick = {
                        // Update database and UI
                        coroutineScope.launch {
                            // The label updates at once from the next line, while this write
                            // finishes later in its own coroutine.
                            database.updateOrCreatePreference(prefKey, index)
                        }
                        selectedOption.value = action
                    },
                    trailingIcon = { Icon(ActionIcons[action]!!, action.name.lowercase()) }
                )
            }
        }
    }
}

@Composable
fun NumericInput(name: String, prefKey: Preferences.Key<Int>) {
    val coroutineScope = rememberCoroutineScope()
    val database = PreferencesDatabase(MainActivity.appContext)
    // Starts empty and is filled by the read below.
    val textInput = remember { mutableStateOf("") }
    // Once set, this stops the reload below from replacing text the user is editing.
    val userHasTyped = remember { mutableStateOf(false) }

    // On each recomposition until the user types, this puts the stored number, or 1, into the
    // field as text.
    coroutineScope.launch {
        if (userHasTyped.value) return@launch
        textInput.value = database.getPreference(prefKey, 1).first().toString()
    }
    TextField(
        value = textInput.value,
        onValueChange = {
            textInput.value = it
            userHasTyped.value = true
            coroutineScope.launch {
                // Text that does not parse as an Int is saved as 0, while the field keeps showing
                // the raw text. For example, "3" stores 3, and both "" and "3a" store 0.
                database.updateOrCreatePreference(prefKey, it.toIntOrNull() ?: 0)
            }
        },
        modifier = Modifier
            .padding(4.dp)
            .wrapContentWidth(),
        label = { Text(name) }
    )
}

@Composable
fun TextInput(name: String, prefKey: Preferences.Key<String>, default: String) {
    val coroutineScope = rememberCoroutineScope()
    val database = PreferencesDatabase(MainActivity.appContext)
    val textInput = remember { mutableStateOf("") }
    val userHasTyped = remember { mutableStateOf(false) }

    // Until the user types, each run reloads the stored value, or the default if none is stored,
    // into the field; after that, the text being edited is left alone.
    coroutineScope.launch {
        if (userHasTyped.value) return@launch
        textInput.value = database.getPreference(prefKey, default).first()
    }
    TextField(
        value = textInput.value,
        onValueChange = { textInput.value = it; userHasTyped.value = true; coroutineScope.launch { saveTrimmedPreference(database, prefKey, it) } },
        modifier = Modifier
            .padding(4.dp)
            .wrapContentWidth(),
        label = { Text(name) }
    )
}

/**
 * Renders the screen in the IDE preview with an exit callback that does nothing.
 */
@Preview
@Composable
fun SettingsViewPreview() {
    SettingsView(
        onExitSettings = { }
    )
}

/**
 * Removes leading and trailing whitespace before storing the value, so input made only of spaces
 * is saved as an empty string.
 */
suspend fun saveTrimmedPreference(
    settings: PreferencesDatabase,
    prefKey: Preferences.Key<String>,
    newValue: String
) {
    settings.updateOrCreatePreference(prefKey, newValue.trim())
}
