/*
 * Builds the app's main screen: a full-size Scaffold with a centered top bar, wrapped in a
 * navigation drawer, and a body holding a URL text field and three action buttons. The menu icon
 * opens the drawer, and the drawer's Settings item calls the onOpenSettings callback supplied by
 * the caller. The drawer state is created in MainView and shared by the top bar's menu button and
 * AppSideBar. The typed text lives only in InputBox, and each button hands it to buttonHandle
 * together with a different Actions value.
 */
package com.sellavel.trackingprotector

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun MainView(
    onOpenSettings:() -> Unit
) {
    val scope = rememberCoroutineScope()
    // Created once and passed both to AppSideBar and to the menu button, so both act on the same
    // drawer, which starts closed.
    val drawerState = rememberDrawerState(DrawerValue.Closed)

    AppSideBar(drawerState, onOpenSettings){
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = {
                CenterAlignedTopAppBar(
                    colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                        containerColor = MaterialTheme.colorScheme.primaryContainer,
                        titleContentColor = MaterialTheme.colorScheme.primary,
                    ),
                    title = {
                        Text("Tracking Protector")
                    },
                    navigationIcon = {
                        IconButton(onClick = {
                            scope.launch {
                                // open() suspends while the drawer animates, so it must run in a
                                // coroutine; this scope is tied to MainView and is cancelled when
                                // MainView leaves the composition.
                                drawerState.open()
                            }

                        }) { Icon(Icons.Filled.Menu, contentDescription = "Open") }
                    },
                )
            }
        ) { innerPadding ->
            Text(
                modifier = Modifier.padding(innerPadding),
                text = "Hello World!"
            )

            // Gets the same Scaffold padding as the greeting text, so its column starts below the
            // top bar before InputBox adds its own offset.
            InputBox(innerPadding)
        }
    }
}

@Composable
fun AppSideBar(drawerState: DrawerState, onOpenSettings: (() -> Unit), content: @Composable () -> Unit){
    // Forwards the shared drawer state, a fixed header and one drawer item to Sidebar, and wraps
    // the screen content in a lambda.
    Sidebar(
        state = drawerState,
        header = "Tracking Protector",
        drawerContent = {
            NavigationDrawerItem(
                icon = { Icon(Icons.Filled.Settings, contentDescription = "Settings") },
                label = { Text(text = "Settings") },
                selected = false,
                onClick = onOpenSettings
            )
        },
        content = { content() }
    )
}

@Composable
fun InputBox(innerPadding: PaddingValues) {
    // Starts empty; remember keeps the text across recompositions, but not across configuration
    // changes.
    var textBoxInput by remember { mutableStateOf("") }

    val coroutineScope = rememberCoroutineScope()

    // Adds 20dp above the Scaffold's top padding (for example, 64dp becomes 84dp). Start and end
    // are always resolved as left-to-right, whatever the actual layout direction.
    val extraPadding = PaddingValues(
        start = innerPadding.calculateStartPadding(LayoutDirection.Ltr),
        top = innerPadding.calculateTopPadding() + 20.dp,
        end = innerPadding.calculateEndPadding(LayoutDirection.Ltr),
        bottom = innerPadding.calculateBottomPadding(),
    )

    Column(modifier = Modifier
        .padding(extraPadding)
        .fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    )
    {
        // Every keystroke writes the new text into the state, which recomposes the field with that
        // value.
        TextField(
            value = textBoxInput,
            onValueChange = { textBoxInput = it },
            label = { Text("Enter URL") })

        Button(
            onClick = { coroutineScope.launch {
                // Reads textBoxInput at the moment of the click. Each click launches a separate
                // coroutine, so quick repeated clicks can run at the same time.
                buttonHandle(textBoxInput, Actions.SHARE)
            }
            },
            modifier = Modifier.width(180.dp),
        ) {
            Text(text = "Share")
        }

        Button(
            onClick = { coroutineScope.launch {
                // Same pattern as Share, differing only in the Actions value passed.
                buttonHandle(textBoxInput, Actions.COPY)
            }
            },
            modifier = Modifier.width(180.dp),
        ) {
            Text(text = "Copy")
        }

        Button(
            onClick = {coroutineScope.launch {
                // Same pattern as the buttons above, differing only in the Actions value passed.
                buttonHandle(textBoxInput, Actions.OPEN)
            }
            },
            modifier = Modifier.width(180.dp),
        ) {
            Text(text = "Open")
        }
    }

}

@Preview
@Composable
fun MainViewPreview() {
    // Passes a no-op callback, so tapping Settings in the preview does nothing.
    MainView(onOpenSettings = {})
}
