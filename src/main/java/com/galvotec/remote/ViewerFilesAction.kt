/*
 * Function object that passes the key "files" to the onSheet callback when invoked.
 */
package com.galvotec.remote

internal class ViewerFilesAction(
    private val onSheet: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        onSheet("files")
    }
}
