package com.galvotec.remote

/**
 * Heurística para detectar si el cursor remoto es el cursor de texto ("I"):
 * un glifo estrecho y alto (<=13 px de ancho, al menos 12 px de alto y como
 * mínimo el doble de alto que de ancho). Aislamos sus píxeles visibles y
 * juzgamos por la forma.
 */
internal fun isTextCursor(rgba: ByteArray, w: Int, h: Int, hx: Int, hy: Int): Boolean {
    var minX = w; var minY = h; var maxX = -1; var maxY = -1
    for (y in 0 until h) for (x in 0 until w) {
        // Byte 3 of each RGBA pixel is alpha; pixels at alpha 40 or below count as empty.
        if ((rgba[(y * w + x) * 4 + 3].toInt() and 0xFF) <= 40) continue
        if (x < minX) minX = x; if (x > maxX) maxX = x
        if (y < minY) minY = y; if (y > maxY) maxY = y
    }
    if (maxX < 0) return false                       // cursor invisible
    val bw = maxX - minX + 1; val bh = maxY - minY + 1
    if (bh < 12 || bw > 13 || bw * 2 > bh) return false        // no es un I alto
    val cx = (minX + maxX) / 2f                                // centrado en la punta
    if (Math.abs(hx - cx) > 3f) return false
    // The hotspot must sit in the middle half, so glyph rows 0..15 accept hy 4..11.
    return hy >= minY + bh * 0.25f && hy <= maxY - bh * 0.25f  // punta en el alto del glifo
}
