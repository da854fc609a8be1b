/*
 * Runs a video-to-WebP conversion off the main thread and reports the outcome to a listener.
 * doInBackground calls convertToWebp, which has WebpConverter produce bytes for the chosen time
 * range, interval and crop, writes them to the target file and returns that file's Uri.
 * onPostExecute passes the Uri to handleResult, which checks the written file before choosing
 * success or failure. Progress from the converter is republished through AsyncTask. Listener and
 * context are held weakly, so a collected listener gets no callback.
 */
package com.example.samplestickerapp.helpers

import android.content.Context
import android.graphics.Rect
import android.net.Uri
import android.os.AsyncTask
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.lang.ref.WeakReference

abstract class WebpConversionTask(
    private var videoTrimmerListenerWeakReference: WeakReference<ConversionListener?>,
    private var contextWeakReference: WeakReference<Context?>,
    private val startTime: Long,
    private val endTime: Long,
    private val frameInterval: Long,
    private val cropRect: Rect?,
    private val isCropped: Boolean,
    private val fileToSaveConvertedWebp: File
) : AsyncTask<File, Int?, Uri?>() {

    interface ConversionListener {
        fun onConversionSuccess(uri: Uri)
        fun onConversionFailed()
    }

    // Forwards the converter's progress to onProgressUpdate
    private val progressListener = WebpConverter.FrameProgressListener { progress ->
        reportProgress(this, progress)
    }

    /**
     * Only the first file is converted; a call with no files throws, and doInBackground turns that
     * into null.
     */
    protected fun convertToWebp(vararg files: File): Uri {
        val webpBytes = WebpConverter.convertToBytes(
            files[0],
            contextWeakReference,
            startTime,
            endTime,
            frameInterval,
            cropRect,
            isCropped,
            progressListener
        )
        val webpOutputStream: OutputStream = FileOutputStream(fileToSaveConvertedWebp)
        // use closes the stream even if the write throws, and the stream replaces any existing
        // content in the file.
        webpOutputStream.use { it.write(webpBytes) }
        val outputUri = Uri.fromFile(fileToSaveConvertedWebp)
        return outputUri
    }

    protected fun handleResult(result: Uri?) {
        super.onPostExecute(result)
        val listener = videoTrimmerListenerWeakReference.get()
        // A non-null Uri still counts as failed when WebpConverter.inspectFile reports the written
        // file as failed.
        if (result != null &&
            !WebpConverter.inspectFile(File(result.path)).isFailed()
        ) {
            listener?.onConversionSuccess(result)
        } else {
            listener?.onConversionFailed()
        }
    }

    // A failed conversion gives a null result, which handleResult reports as failed.
    override fun doInBackground(vararg params: File): Uri? {
        return try {
            convertToWebp(*params)
        } catch (e: Exception) {
            null
        }
    }

    override fun onPostExecute(result: Uri?) {
        handleResult(result)
    }

    companion object {
        private fun reportProgress(task: WebpConversionTask, progress: Int) {
            task.publishProgress(progress)
        }
    }
}
