package com.galvotec.remote

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Identidad propia del equipo. Genera un par ECDSA P-256 en el
 * Android Keystore (clave privada no exportable: solo el SO firma) y firma
 * registro/desafío.
 *
 * El id remoto lo asigna el servidor al registrarse; esta clase lo guarda
 * junto con el servidor que lo emitió.
 */
class Identity(ctx: Context) {

    private val prefs = ctx.getSharedPreferences("identity", Context.MODE_PRIVATE)
    private val alias = "ppr-device-key"
    /**
     * The AndroidKeyStore must be loaded, with a null parameter, before aliases can be queried.
     */
    private val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    init {
        // Runs only when no key exists under the alias, so one key is kept across instances.
        if (!keyStore.containsAlias(alias)) {
            val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
            kpg.initialize(
                KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(java.security.spec.ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .build()
            )
            // The pair stays in the keystore under the alias, so the returned object is not
            // needed.
            kpg.generateKeyPair()
            // Clave nueva => invalida registro previo
            prefs.edit().clear().apply()
        }
    }

    /** Clave pública en Base64 (X.509/SubjectPublicKeyInfo DER). */
    val publicKeyB64: String
        get() {
            val cert = keyStore.getCertificate(alias)
            return Base64.encodeToString(cert.publicKey.encoded, Base64.NO_WRAP)
        }

    /** ID remoto ya asignado (o null si no hay registro). */
    val remoteId: String? get() = prefs.getString("remoteId", null)

    /** Firma un texto UTF-8 con la clave no exportable (SHA256withECDSA, Base64). */
    fun sign(message: String): String {
        val entry = keyStore.getKey(alias, null) as PrivateKey
        val sig = Signature.getInstance("SHA256withECDSA")
        sig.initSign(entry)
        sig.update(message.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(sig.sign(), Base64.NO_WRAP)
    }

    /** "ppr-auth-v1" + "\n" + nonce + "\n" + id. */
    fun signAuth(nonce: String, id: String): String = sign("ppr-auth-v1\n$nonce\n$id")

    /** Registra este equipo (idempotente) y devuelve su ID remoto. */
    suspend fun ensureRegistered(http: OkHttpClient, server: String, name: String): String =
        withContext(Dispatchers.IO) {
            val existing = remoteId
            // Reuse the stored id only when the same server string issued it. A different server,
            // or the same one spelled differently, registers again.
            if (existing != null && prefs.getString("server", null) == server) return@withContext existing

            val publicKey = publicKeyB64
            val os = "Android ${android.os.Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
            val body = JSONObject().apply {
                put("platform", "android")
                put("name", name)
                put("osVersion", os)
                put("appVersion", "1.1.0")
                put("publicKey", publicKey)
                // The signed text is the exact Base64 key sent above, so a verifier must rebuild
                // "ppr-register-v1\n" plus that string byte for byte.
                put("sig", sign("ppr-register-v1\n$publicKey"))
            }.toString()

            val req = Request.Builder()
                .url("$server/api/v1/devices/register")
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()
            http.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) throw IllegalStateException("Registro rechazado (${resp.code}): $text")
                val id = JSONObject(text).getString("remoteId")
                require(RemoteIdFmt.isValid(id)) { "ID inválido del servidor" }
                // Saving the id and the server together keeps the check at the top consistent. If
                // the response fails or the id is rejected, nothing is stored.
                prefs.edit().putString("remoteId", id).putString("server", server).apply()
                id
            }
        }
}
