/*
 * Maps an index to the element of array at that position, read as a string.
 */
package com.galvotec.remote

import org.json.JSONArray

internal class InfoPaneIpsTransform(private val array: JSONArray) : (Int) -> CharSequence {
    override fun invoke(i: Int): CharSequence = array.getString(i)
}
