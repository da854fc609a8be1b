/*
 * Posts analytics events about searches to a server whose base URL comes from Firebase Remote
 * Config, with a fixed log path appended. getInstance hands out one shared logger, which owns a
 * Volley queue built on the application context. logSearch and logStickerSearch each build a
 * nested request that keeps a reference back to the logger. That request calls buildParams only
 * when Volley asks for its parameters, so the country code is read at send time, not when the log
 * call is made. Both request kinds hit the same path and differ only in the event_type they send,
 * and their response and error callbacks do nothing.
 */
package com.example.samplestickerapp.helpers

import android.content.Context
import android.telephony.TelephonyManager
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.Volley
import com.example.samplestickerapp.ApiRequest
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.util.Locale

class GifSearchLogger(context: Context) {

    private val context: Context = context
    private val requestQueue: RequestQueue = Volley.newRequestQueue(context.applicationContext)
    private val endpoint = "/log_gif_search"

    companion object {
        /**
         * Created lazily by getInstance; later calls return this object and ignore whatever
         * context they pass in.
         */
        private var instance: GifSearchLogger? = null

        fun getInstance(context: Context): GifSearchLogger {
            return instance ?: synchronized(this) {
                instance ?: GifSearchLogger(context).also { instance = it }
            }
        }
    }

    /**
     * Adds the request to the shared queue; nothing here filters or gates what is added.
     */
    fun enqueue(request: Request<*>) {
        requestQueue.add(request)
    }

    private fun buildParams(query: String, eventType: String, keywordType: String): Map<String, String> {
        val params: MutableMap<String, String> = HashMap()
        params["query"] = query
        // A missing country is sent as an empty string rather than leaving the key out.
        params["country"] = getCountryCode() ?: ""
        params["event_type"] = eventType
        params["keyword_type"] = keywordType
        // Sent as a fixed literal on every event, not read from the installed package.
        params["app_version_code"] = "268"
        return params
    }

    /**
     * Tries the SIM's country first, then the network's, and accepts only two-letter values; for
     * example, a SIM ISO of "de" returns "DE". The network value is skipped on CDMA phones, and
     * any exception from the telephony service yields null.
     */
    private fun getCountryCode(): String? {
        try {
            val telMgr = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val countryCodeSim = telMgr.simCountryIso
            if (countryCodeSim != null && countryCodeSim.length == 2) {
                return countryCodeSim.uppercase(Locale.ROOT)
            }
            if (telMgr.phoneType != TelephonyManager.PHONE_TYPE_CDMA) {
                val countryCodeNetwork = telMgr.networkCountryIso
                if (countryCodeNetwork != null && countryCodeNetwork.length == 2) {
                    return countryCodeNetwork.uppercase(Locale.ROOT)
                }
            }
        } catch (e: Exception) {
        }
        return null
    }

    private fun onSearchResponse(response: String) {}

    private fun onSearchError(error: VolleyError) {}

    private fun onStickerResponse(response: String) {}

    private fun onStickerError(error: VolleyError) {}

    fun logSearch(query: String, keywordType: String) {
        // With a base of B, the request goes to B/log_gif_search; the base is read on every call,
        // so a config change applies to the next log.
        val url = FirebaseRemoteConfig.getInstance().getString("api_base_url") + endpoint
        enqueue(
            SearchLogRequest(
                url,
                this,
                query,
                keywordType,
                context,
                Response.Listener<String> { response -> onSearchResponse(response) },
                Response.ErrorListener { error -> onSearchError(error) })
        )
    }

    fun logStickerSearch(query: String, keywordType: String) {
        val url = FirebaseRemoteConfig.getInstance().getString("api_base_url") + endpoint
        enqueue(
            StickerLogRequest(
                url,
                this,
                query,
                keywordType,
                context,
                Response.Listener<String> { response -> onStickerResponse(response) },
                Response.ErrorListener { error -> onStickerError(error) })
        )
    }

    class SearchLogRequest(
        url: String,
        private val logger: GifSearchLogger,
        private val query: String,
        private val keywordType: String,
        context: Context,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : ApiRequest(context, Request.Method.POST, url, listener, errorListener) {

        override fun getParams(): Map<String, String> {
            return logger.buildParams(query, "search", keywordType)
        }
    }

    class StickerLogRequest(
        url: String,
        private val logger: GifSearchLogger,
        private val query: String,
        private val keywordType: String,
        context: Context,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : ApiRequest(context, Request.Method.POST, url, listener, errorListener) {

        override fun getParams(): Map<String, String> {
            return logger.buildParams(query, "sticker", keywordType)
        }
    }
}
