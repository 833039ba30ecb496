/*
 * Shows a badge with the unread count inside a Box only when the count is above zero, so zero or a
 * negative count shows nothing.
 */
package com.galvotec.remote

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Badge
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun BoxScope.ViewerUnreadBadge(
    unread: State<Int>
) {
    if (unread.value > 0) {
        Badge {
            Text(unread.value.toString())
        }
    }
}
