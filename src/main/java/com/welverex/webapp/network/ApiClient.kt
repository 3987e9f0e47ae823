/*
 * Wraps a JSON HTTP API for auth, services, stats and an about text, keeping the server address,
 * session and cached about text in private SharedPreferences. One process-wide instance is
 * obtained through get, and every endpoint call builds its URL from baseUrl and attaches the
 * stored token as a bearer header. Calls use OkHttp's blocking execute, so they must run off the
 * main thread. Login and refreshMe write the session that the read-only properties then report,
 * and logout clears it.
 */
package com.welverex.webapp.network

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

class ApiClient private constructor(context: Context) {

    companion object {
        private const val PREF_NAME = "welverex_api"
        private const val KEY_BASE_URL = "base_url"
        private const val KEY_TOKEN = "token"
        private const val KEY_EMAIL = "email"
        private const val KEY_USERNAME = "username"
        private const val KEY_IS_ADMIN = "is_admin"
        private const val KEY_CACHED_ABOUT = "cached_about"
        private const val KEY_CACHED_ABOUT_AT = "cached_about_at"
        private const val DEFAULT_BASE_URL = "https://api.webapp.example"

        @Volatile private var instance: ApiClient? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists, and
         * the second check inside synchronized stops two racing threads from creating two
         * instances. The applicationContext is kept so that no Activity is held.
         */
        fun get(context: Context): ApiClient =
            instance ?: synchronized(this) {
                instance ?: ApiClient(context.applicationContext).also { instance = it }
            }
    }

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * Read from preferences on each access, so a change takes effect on the next request without
     * rebuilding the client.
     */
    var baseUrl: String
        get() = prefs.getString(KEY_BASE_URL, DEFAULT_BASE_URL) ?: DEFAULT_BASE_URL
        set(value) = prefs.edit().putString(KEY_BASE_URL, value).apply()

    val token: String? get() = prefs.getString(KEY_TOKEN, null)
    val isLoggedIn: Boolean get() = !token.isNullOrEmpty()
    val userEmail: String? get() = prefs.getString(KEY_EMAIL, null)
    val username: String? get() = prefs.getString(KEY_USERNAME, null)
    val isAdmin: Boolean get() = prefs.getBoolean(KEY_IS_ADMIN, false)
    val cachedAbout: String get() = prefs.getString(KEY_CACHED_ABOUT, "") ?: ""
    val cachedAboutAt: Long get() = prefs.getLong(KEY_CACHED_ABOUT_AT, 0L)

    // ===== HTTP primitives =====
    private fun request(path: String, method: String, body: JSONObject? = null): JSONObject {
        val url = baseUrl.trimEnd('/') + "/api" + path
        val req = Request.Builder().url(url)
        token?.let { req.header("Authorization", "Bearer $it") }
        req.header("Content-Type", "application/json")
        // Only GET and DELETE go without a body. Other methods send the JSON body, or "{}" when
        // none is given.
        when (method) {
            "GET" -> req.get()
            "DELETE" -> req.delete()
            else -> req.method(
                method,
                (body?.toString() ?: "{}").toRequestBody("application/json".toMediaType()),
            )
        }
        client.newCall(req.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // A blank body becomes an empty object, and its missing code then reads as -1, so a
            // 2xx reply with no body still throws.
            val root = if (text.isNotBlank()) JSONObject(text) else JSONObject()
            throwIfRefused(resp, root)
            // Endpoints that wrap their payload in "data" return that object; otherwise the whole
            // root is returned.
            return root.optJSONObject("data") ?: root
        }
    }

    /** An HTTP error, or a body whose code is not 0, is thrown as the server's message. */
    private fun throwIfRefused(resp: Response, root: JSONObject) {
        // HTTP status is checked first, so the HTTP code, not the body code, ends up in the
        // exception.
        if (!resp.isSuccessful) {
            throw ApiException(resp.code, root.optString("message",
                "HTTP ${resp.code}"))
        }
        val code = root.optInt("code", -1)
        if (code != 0) {
            throw ApiException(code, root.optString("message", "Unknown error"))
        }
    }

    private fun requestArray(path: String): JSONArray {
        val url = baseUrl.trimEnd('/') + "/api" + path
        val req = Request.Builder().url(url)
        token?.let { req.header("Authorization", "Bearer $it") }
        client.newCall(req.get().build()).execute().use { resp ->
            val text = resp.body?.string() ?: "[]"
            // A body that is not a JSON object is treated as empty and is therefore rejected by
            // throwIfRefused. A missing data array gives an empty array.
            val root = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            throwIfRefused(resp, root)
            return root.optJSONArray("data") ?: JSONArray()
        }
    }

    // ===== Auth =====
    fun sendCode(email: String, purpose: String = "register") {
        request("/auth/send-code", "POST", JSONObject().apply {
            put("email", email); put("purpose", purpose)
        })
    }

    fun register(username: String, email: String, password: String, code: String) {
        request("/auth/register", "POST", JSONObject().apply {
            put("username", username); put("email", email)
            put("password", password); put("code", code)
        })
    }

    fun login(email: String, password: String) {
        val data = request("/auth/login", "POST", JSONObject().apply {
            put("email", email); put("password", password)
        })
        // getString and getJSONObject throw JSONException if the token or user is missing, before
        // any session is saved.
        val tok = data.getString("token")
        val u = data.getJSONObject("user")
        // An empty username is stored as null.
        saveSession(tok, u.optString("username").ifEmpty { null }, u.getString("email"),
            u.adminFlag())
    }

    /** The server sends the admin flag as a boolean or as 1. */
    private fun JSONObject.adminFlag() = optBoolean("is_admin") || optInt("is_admin") == 1

    fun resetPassword(email: String, password: String, code: String) {
        request("/auth/reset-password", "POST", JSONObject().apply {
            put("email", email); put("password", password); put("code", code)
        })
    }

    // Only the session goes; the server address and the cached about text stay.
    fun logout() { prefs.edit().remove(KEY_TOKEN).remove(KEY_USERNAME).remove(KEY_EMAIL).remove(KEY_IS_ADMIN).apply() }

    private fun saveSession(t: String, u: String?, e: String, admin: Boolean) {
        prefs.edit().putString(KEY_TOKEN, t).putString(KEY_USERNAME, u)
            .putString(KEY_EMAIL, e).putBoolean(KEY_IS_ADMIN, admin).apply()
    }

    // ===== Services =====
    fun getServices(): JSONArray = requestArray("/services")

    fun track(serviceId: Long?, path: String) {
        try {
            // Stats are best effort: any failure is logged and swallowed, and serviceId is left
            // out of the body when null.
            request("/stats/track", "POST", JSONObject().apply {
                serviceId?.let { put("serviceId", it) }
                put("path", path)
            })
        } catch (e: Exception) {
            Log.w("ApiClient", "track failed: ${e.message}")
        }
    }

    // ===== About text =====
    fun getAbout(): String {
        val url = baseUrl.trimEnd('/') + "/api/admin/config/about_text"
        val req = Request.Builder().url(url)
        token?.let { req.header("Authorization", "Bearer $it") }
        client.newCall(req.get().build()).execute().use { resp ->
            val text = resp.body?.string() ?: "{}"
            // Unlike request, this skips throwIfRefused. A non-JSON body throws JSONException, and
            // a reply without data returns "" while leaving the cache and its timestamp untouched.
            val root = JSONObject(text)
            val data = root.optJSONObject("data") ?: return ""
            val v = data.optString("value", "")
            // The value and the current time are saved together, so cachedAbout and cachedAboutAt
            // stay in step.
            prefs.edit()
                .putString(KEY_CACHED_ABOUT, v)
                .putLong(KEY_CACHED_ABOUT_AT, System.currentTimeMillis())
                .apply()
            return v
        }
    }

    // ===== Current user =====
    fun refreshMe(): JSONObject {
        val data = request("/auth/me", "GET")
        val email = data.optString("email")
        val u = data.optString("username")
        // When the reply omits is_admin, the stored flag is kept rather than reset to false.
        val isAdm = if (data.has("is_admin")) data.adminFlag()
            else isAdmin
        // A missing email or username comes back from optString as "" and is stored that way.
        prefs.edit()
            .putString(KEY_EMAIL, email)
            .putString(KEY_USERNAME, u)
            .putBoolean(KEY_IS_ADMIN, isAdm)
            .putLong("refreshed_at", System.currentTimeMillis())
            .apply()
        return data
    }

    /**
     * Any failure, including network errors, is ignored, so cachedAbout keeps its previous value.
     */
    fun refreshAbout() { try { getAbout() } catch (_: Exception) {} }
}
