/*
 * Lists five tabs, each pairing a German display label with a Material default icon.
 */
package de.ralvirel.schoenebeck.fischereiaufsicht

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Menu
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order sets each constant's ordinal and the order returned by values(), so moving a
 * constant changes any loop or index built on them.
 */
enum class HomeTab(val label: String, val icon: ImageVector) {
    MAP("Karte", Icons.Default.Map),
    DIRECTORY("Liste", Icons.Default.List),
    CONTROL("Kontrolle", Icons.Default.Add),
    REPORTS("Berichte", Icons.Default.Description),
    MORE("Mehr", Icons.Default.Menu),
}
