/*
 * Click handler that passes the transfer's fid to files.reject when invoked.
 */
package com.galvotec.remote

class IncomingFileDialogRejectClick(
    private val files: FileTransfers,
    private val ask: Transfer,
) : () -> Unit {
    override fun invoke() {
        files.reject(ask.fid)
    }
}
