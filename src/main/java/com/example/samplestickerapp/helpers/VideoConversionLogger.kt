/*
 * Reports the start and end of a video-to-animated-WebP conversion as POST events to the
 * remote-configured API base plus a fixed log path. The shared instance from getInstance owns one
 * Volley queue. logVideoStart and logVideoEnd copy their arguments into StartEventRequest and
 * EndEventRequest, and sendRequest queues them only while a Remote Config flag is on. Both
 * requests post to the same URL and are told apart by event_type, and both add the device model
 * and SDK level, read when parameters are built. Callbacks are empty, so delivery results are not
 * acted on.
 */
package com.example.samplestickerapp.helpers

import android.content.Context
import android.os.Build
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.Volley
import com.example.samplestickerapp.ApiRequest
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

class VideoConversionLogger(context: Context) {

    private val context: Context = context
    private val requestQueue: RequestQueue = Volley.newRequestQueue(context.applicationContext)
    private val endpoint = "/log_video_conversion"

    companion object {
        private var instance: VideoConversionLogger? = null

        /**
         * The first caller's context is the one kept in the instance; contexts passed in later
         * calls are ignored.
         */
        fun getInstance(context: Context): VideoConversionLogger {
            return instance ?: synchronized(this) {
                instance ?: VideoConversionLogger(context).also { instance = it }
            }
        }
    }

    // Requests are only queued while the remote config flag is enabled
    private fun sendRequest(request: Request<*>) {
        // The flag is read for each request, so turning it off discards requests built afterwards
        // without touching ones already queued.
        if (FirebaseRemoteConfig.getInstance().getBoolean("log_video_to_anim_webp_analytics")) {
            requestQueue.add(request)
        }
    }

    private fun onLogResponse(response: String) {}

    private fun onLogError(error: VolleyError) {}

    private fun onStartResponse(response: String) {}

    private fun onStartError(error: VolleyError) {}

    /**
     * Carries only what is known before conversion; every value is turned into a string, so
     * isCropped false becomes "false".
     */
    class StartEventRequest(
        url: String,
        private val videoFileSize: Long,
        private val videoLength: Long,
        private val selectedLength: Long,
        private val selectedFrameCount: Int,
        private val isCropped: Boolean,
        private val selectedWidth: Int,
        private val selectedHeight: Int,
        context: Context,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : ApiRequest(context, Request.Method.POST, url, listener, errorListener) {

        override fun getParams(): Map<String, String> {
            val params: MutableMap<String, String> = HashMap()
            params["event_type"] = "start"
            params["video_file_size"] = videoFileSize.toString()
            params["video_length"] = videoLength.toString()
            params["selected_length"] = selectedLength.toString()
            params["selected_frame_count"] = selectedFrameCount.toString()
            params["is_cropped"] = isCropped.toString()
            params["selected_width"] = selectedWidth.toString()
            params["selected_height"] = selectedHeight.toString()
            // With maker M and model N this yields "M N".
            params["device_model"] = Build.MANUFACTURER + " " + Build.MODEL
            // SDK_INT is the numeric API level, so level 33 is sent as "33".
            params["os_version"] = Build.VERSION.SDK_INT.toString()
            return params
        }
    }

    /**
     * Builds the URL from the current api_base_url on each call, then hands the start event to
     * sendRequest, which may discard it.
     */
    fun logVideoStart(
        videoFileSize: Long,
        videoLength: Long,
        selectedLength: Long,
        selectedFrameCount: Int,
        isCropped: Boolean,
        selectedWidth: Int,
        selectedHeight: Int
    ) {
        val url = FirebaseRemoteConfig.getInstance().getString("api_base_url") + endpoint
        sendRequest(
            StartEventRequest(
                url,
                videoFileSize,
                videoLength,
                selectedLength,
                selectedFrameCount,
                isCropped,
                selectedWidth,
                selectedHeight,
                context,
                Response.Listener<String> { response -> onStartResponse(response) },
                Response.ErrorListener { error -> onStartError(error) }
            )
        )
    }

    /**
     * Repeats all start-event fields and adds the outcome, output size, retry count and timings
     * taken from taskTimeMap.
     */
    class EndEventRequest(
        url: String,
        private val videoFileSize: Long,
        private val videoLength: Long,
        private val selectedLength: Long,
        private val selectedFrameCount: Int,
        private val isCropped: Boolean,
        private val selectedWidth: Int,
        private val selectedHeight: Int,
        private val resizeTargetSize: Float,
        private val isFailed: Boolean,
        private val stickerFileSize: Int,
        private val taskTimeMap: Map<String, Any>,
        private val numberOfTries: Int,
        context: Context,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : ApiRequest(context, Request.Method.POST, url, listener, errorListener) {

        override fun getParams(): Map<String, String> {
            val params: MutableMap<String, String> = HashMap()
            params["event_type"] = "end"
            params["video_file_size"] = videoFileSize.toString()
            params["video_length"] = videoLength.toString()
            params["selected_length"] = selectedLength.toString()
            params["selected_frame_count"] = selectedFrameCount.toString()
            params["is_cropped"] = isCropped.toString()
            params["selected_width"] = selectedWidth.toString()
            params["selected_height"] = selectedHeight.toString()
            // A Float prints in Kotlin's default form, so 0.5f becomes "0.5".
            params["resize_target_size"] = resizeTargetSize.toString()
            params["is_failed"] = isFailed.toString()
            params["sticker_file_size"] = stickerFileSize.toString()
            // The value under "time_end" is sent as total_time_taken; a missing key gives the
            // string "null", because toString on a null Any? returns that text.
            params["total_time_taken"] = taskTimeMap["time_end"].toString()
            params["total_time_frame_compression"] =
                taskTimeMap["total_time_frame_compression"].toString()
            params["total_time_get_frame"] = taskTimeMap["total_time_get_frame"].toString()
            params["number_of_tries"] = numberOfTries.toString()
            params["device_model"] = Build.MANUFACTURER + " " + Build.MODEL
            params["os_version"] = Build.VERSION.SDK_INT.toString()
            return params
        }
    }

    /**
     * taskTimeMap must hold time_end, total_time_frame_compression and total_time_get_frame for
     * the timing fields to carry numbers; any other keys are ignored.
     */
    fun logVideoEnd(
        videoFileSize: Long,
        videoLength: Long,
        selectedLength: Long,
        selectedFrameCount: Int,
        isCropped: Boolean,
        selectedWidth: Int,
        selectedHeight: Int,
        resizeTargetSize: Float,
        isFailed: Boolean,
        stickerFileSize: Int,
        taskTimeMap: Map<String, Any>,
        numberOfTries: Int
    ) {
        // Start and end events share this URL, so only event_type separates them on arrival.
        val url = FirebaseRemoteConfig.getInstance().getString("api_base_url") + endpoint
        sendRequest(
            EndEventRequest(
                url,
                videoFileSize,
                videoLength,
                selectedLength,
                selectedFrameCount,
                isCropped,
                selectedWidth,
                selectedHeight,
                resizeTargetSize,
                isFailed,
                stickerFileSize,
                taskTimeMap,
                numberOfTries,
                context,
                Response.Listener<String> { response -> onLogResponse(response) },
                Response.ErrorListener { error -> onLogError(error) }
            )
        )
    }
}
