/*
 * Click handler that removes the given id from the app's favorites.
 */
package com.galvotec.remote

internal class RemoveFavoriteAction(
  private val activity: MainActivity,
  private val id: String,
) : () -> Unit {
  override fun invoke() {
    activity.app.favorites.remove(id)
  }
}
