/*
 * Wraps content in a modal navigation drawer whose sheet shows a padded header above
 * caller-supplied drawer items; the caller owns the DrawerState and so decides when the drawer
 * opens.
 */
package com.sellavel.trackingprotector

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun Sidebar(
    state: DrawerState,
    header: String,
    drawerContent: @Composable () -> Unit,
    content: @Composable () -> Unit
) {
    ModalNavigationDrawer(
        drawerState = state,
        drawerContent = {
            ModalDrawerSheet {
                Text(header, modifier = Modifier.padding(16.dp))
                // Drawer items go below the header, in the same sheet.
                drawerContent()
            }
        },
        content = content
    )
}
