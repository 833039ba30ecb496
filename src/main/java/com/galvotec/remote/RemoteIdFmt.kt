package com.galvotec.remote

/**
 * Normaliza, valida y formatea IDs remotos. El dígito verificador (el noveno) se calcula
 * al estilo Luhn sobre los 8 dígitos principales: se duplica cada dígito alterno
 * empezando por el MÁS A LA DERECHA (restando 9 si pasa de 9), y el verificador es
 * (10 - suma mod 10) mod 10.
 */
object RemoteIdFmt {
    fun normalize(s: String): String = s.filter { it.isDigit() }

    fun isValid(s: String): Boolean {
        val digits = normalize(s)
        if (digits.length != 9 || digits[0] == '0') return false
        var sum = 0
        var f = true
        // Index 7 is doubled first. For 12345678 the sum is 38, giving check digit 2, so 123456782
        // is valid and formats as "123 456 782".
        for (i in 7 downTo 0) {
            var d = digits[i] - '0'
            if (f) { d *= 2; if (d > 9) d -= 9 }
            sum += d
            f = !f
        }
        return (10 - sum % 10) % 10 == (digits[8] - '0')
    }

    fun format(s: String): String = normalize(s).chunked(3).joinToString(" ")
}
