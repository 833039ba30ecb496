/*
 * Click handler that passes the transfer's fid to files.accept when invoked.
 */
package com.galvotec.remote

class IncomingFileDialogAcceptClick(
    private val files: FileTransfers,
    private val ask: Transfer,
) : () -> Unit {
    override fun invoke() {
        files.accept(ask.fid)
    }
}
