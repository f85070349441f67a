/*
 * Builds parts of a forex post card: the entries of its dropdown menu and a grid of the post's
 * images. Whether the menu is shown is held in one MutableState<Boolean> that callers pass into
 * the click, dismiss and entry handlers. Each handler writes it through the open extension
 * property, so any composable reading it recomposes when it changes.
 */
package com.lorvero.lorvero.ui.forex

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/**
 * These are top-level values, so every composition hands the same text lambda to DropdownMenuItem.
 */
private val menuText1 = @Composable { Text(text = "Удалить") }

private val menuText2 = @Composable { Text(text = "Поныть") }

private val menuText3 = @Composable { Text(text = "Пожаловаться") }

private fun isMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setMenuOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Reads and writes go straight to state.value through the two helpers above.
 */
private var MutableState<Boolean>.open: Boolean
    get() = isMenuOpen(this)
    set(value) {
        setMenuOpen(this, value)
    }

// Opens the post card's dropdown menu.
private fun onMenuButtonClick(openMenu: MutableState<Boolean>) {
    openMenu.open = true
}

// Closes the post card's dropdown menu when it is dismissed.
private fun onMenuDismiss(openMenu: MutableState<Boolean>) {
    openMenu.open = false
}

// Menu entries: the author may delete the post, everyone else gets the other two actions.
// Each entry closes the menu before running its action.
@Composable
private fun ColumnScope.menuItems(
    isMyPost: Boolean,
    onDelete: () -> Unit,
    onComplain: () -> Unit,
    onReport: () -> Unit,
    openMenu: MutableState<Boolean>
) {
    if (isMyPost) {
        DropdownMenuItem(
            text = menuText1,
            onClick = {
                openMenu.open = false
                onDelete()
            },
        )
    } else {
        DropdownMenuItem(
            text = menuText2,
            onClick = {
                openMenu.open = false
                onComplain()
            },
        )
        DropdownMenuItem(
            text = menuText3,
            onClick = {
                openMenu.open = false
                onReport()
            },
        )
    }
}

private fun LazyGridScope.postImages(post: FXPost) {
    // Adds one grid cell per image, and an empty list adds none. aspectRatio(1f) makes the height
    // equal the width, so a 120 dp wide cell becomes 120 by 120.
    items(post.images) { image ->
        PostImageThumbnail(
            image = image,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
        )
    }
}
