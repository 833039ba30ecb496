/*
 * Empty callback, so invoking it changes no transfer or state.
 */
package com.galvotec.remote

val IncomingFileDialogDismiss: () -> Unit = { }
