/*
 * Composes an icon button with a close icon. Its click runs RemoveFavoriteAction, which removes
 * this button's id from the activity's app favorites. A new action object is built on each
 * composition of Content.
 */
package com.galvotec.remote

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class RemoveFavoriteButton(
  private val activity: MainActivity,
  private val id: String,
) {
  @Composable
  fun Content() {
    IconButton(
      onClick = RemoveFavoriteAction(activity, id),
      content = { Icon(Icons.Filled.Close, contentDescription = null) },
    )
  }
}
