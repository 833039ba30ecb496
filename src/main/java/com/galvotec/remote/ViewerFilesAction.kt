package com.galvotec.remote

/**
 * Click handler that opens the sheet keyed "files".
 */
internal class ViewerFilesAction(
    private val onSheet: (String) -> Unit
) : Function0<Unit> {
    override fun invoke() {
        onSheet("files")
    }
}
