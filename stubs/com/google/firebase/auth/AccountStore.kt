// Part of the Firebase Auth stand-in: the accounts of the local sign-in, kept in a JSON file in the
// app's files dir (salted PBKDF2 password hashes), and the mail it would send, written as JSON
// files to an outbox folder beside it.
package com.google.firebase.auth

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

internal class AccountStore(private val context: () -> Context) {

    class Account(val uid: String, val email: String, val verified: Boolean)

    /**
     * Accounts live only in this app's files dir, so clearing app data or moving to another device
     * loses them, unlike Firebase's server-side accounts.
     */
    private val file get() = File(context().filesDir, "firebase_auth_accounts.json")
    val outbox get() = File(context().filesDir, "firebase_auth_outbox")

    @Synchronized
    private fun load(): JSONObject =
        if (file.exists()) JSONObject(file.readText()) else JSONObject().put("accounts", JSONObject()).put("codes", JSONObject())

    @Synchronized
    private fun save(root: JSONObject) {
        val tmp = File(file.path + ".tmp")
        tmp.writeText(root.toString())
        tmp.renameTo(file)
    }

    private fun key(email: String) = email.trim().lowercase()

    private fun hash(password: String, salt: ByteArray): String {
        val spec = PBEKeySpec(password.toCharArray(), salt, 10000, 256)
        val bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        return bytes.joinToString("") { "%02x".format(it) }
    }

    private fun toAccount(o: JSONObject) = Account(o.getString("uid"), o.getString("email"), o.optBoolean("verified"))

    @Synchronized
    fun currentUid(): String? = load().optString("current").takeIf { it.isNotEmpty() }

    @Synchronized
    fun setCurrentUid(uid: String?) {
        val root = load()
        if (uid == null) root.remove("current") else root.put("current", uid)
        save(root)
    }

    @Synchronized
    fun accountByEmail(email: String): Account? = load().getJSONObject("accounts").optJSONObject(key(email))?.let(::toAccount)

    @Synchronized
    fun accountByUid(uid: String): Account? {
        val accounts = load().getJSONObject("accounts")
        for (k in accounts.keys()) {
            val o = accounts.getJSONObject(k)
            if (o.getString("uid") == uid) return toAccount(o)
        }
        return null
    }

    /** Null if the email is taken. */
    @Synchronized
    fun create(email: String, password: String): Account? {
        val root = load()
        val accounts = root.getJSONObject("accounts")
        if (accounts.has(key(email))) return null
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val uid = UUID.randomUUID().toString().replace("-", "").substring(0, 28)
        accounts.put(key(email), JSONObject()
            .put("uid", uid).put("email", email.trim()).put("verified", false)
            .put("salt", salt.joinToString("") { "%02x".format(it) }).put("hash", hash(password, salt)))
        save(root)
        return Account(uid, email.trim(), false)
    }

    @Synchronized
    fun passwordMatches(email: String, password: String): Boolean {
        val o = load().getJSONObject("accounts").optJSONObject(key(email)) ?: return false
        val salt = o.getString("salt").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        return MessageDigest.isEqual(hash(password, salt).toByteArray(), o.getString("hash").toByteArray())
    }

    @Synchronized
    fun deleteAccount(uid: String): Boolean {
        val root = load()
        val accounts = root.getJSONObject("accounts")
        val k = accounts.keys().asSequence().firstOrNull { accounts.getJSONObject(it).getString("uid") == uid } ?: return false
        accounts.remove(k)
        save(root)
        return true
    }

    /** Writes a message with a one-time code for the given action to the outbox. */
    @Synchronized
    fun sendMail(email: String, action: String): String {
        val code = UUID.randomUUID().toString()
        val root = load()
        // Codes never expire and stay valid until takeCode removes them; Firebase's emailed action
        // codes expire.
        root.getJSONObject("codes").put(code, JSONObject().put("email", key(email)).put("action", action))
        save(root)
        outbox.mkdirs()
        File(outbox, "${System.currentTimeMillis()}-$action.json")
            .writeText(JSONObject().put("to", email).put("action", action).put("oobCode", code).toString())
        return code
    }

    /** Uses up a code; returns its action and email, or null if unknown. */
    @Synchronized
    fun takeCode(code: String): Pair<String, String>? {
        val root = load()
        val o = root.getJSONObject("codes").optJSONObject(code) ?: return null
        root.getJSONObject("codes").remove(code)
        save(root)
        return o.getString("action") to o.getString("email")
    }

    @Synchronized
    fun markVerified(email: String) {
        val root = load()
        root.getJSONObject("accounts").optJSONObject(key(email))?.put("verified", true)
        save(root)
    }

    @Synchronized
    fun setPassword(email: String, password: String) {
        val root = load()
        val o = root.getJSONObject("accounts").optJSONObject(key(email)) ?: return
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        o.put("salt", salt.joinToString("") { "%02x".format(it) }).put("hash", hash(password, salt))
        save(root)
    }
}
