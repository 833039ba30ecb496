package com.galvotec.remote

/**
 * Empty callback. Calling it changes no state.
 */
internal object MainActivityRoot51 : () -> Unit {
    override fun invoke() {}
}
