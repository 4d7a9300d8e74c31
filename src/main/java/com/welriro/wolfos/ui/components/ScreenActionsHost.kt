package com.welriro.wolfos.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Holds the [StackAction]s to show, as observable Compose state.
 */
class ScreenActionsHost {
	/**
	 * Backed by Compose state, so assigning a new list recomposes readers.
	 */
	var actions: List<StackAction> by mutableStateOf<List<StackAction>>(emptyList())

	/**
	 * Screen-independent actions, listed after [actions].
	 */
	var globalActions: List<StackAction> by mutableStateOf<List<StackAction>>(emptyList())

	var open: Boolean by mutableStateOf(false)

	/** [actions] followed by [globalActions]. */
	val allActions: List<StackAction> get() = actions + globalActions
}
