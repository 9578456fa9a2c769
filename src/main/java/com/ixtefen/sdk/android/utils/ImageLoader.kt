/*
 * Gives static entry points that wrap a URL, file or URI in an ImageTarget. It can also cancel the
 * load job that LoadImageJobManager tracks for an ImageView.
 */
package com.ixtefen.sdk.android.utils

import android.net.Uri
import android.widget.ImageView
import com.ixtefen.sdk.android.image.LoadImageJobManager
import java.io.File

object ImageLoader {
    @JvmStatic
    fun load(url: String?): ImageTarget = ImageTarget(url)

    @JvmStatic
    fun load(file: File): ImageTarget = ImageTarget(file)

    @JvmStatic
    fun load(uri: Uri): ImageTarget = ImageTarget(uri)

    /**
     * Cancels the active load job for this view and clears it if it is still
     * the job registered for the view.
     */
    @JvmStatic
    fun cancel(imageView: ImageView) {
        LoadImageJobManager.getJob(imageView)?.let {
            it.cancel()
            // The identity check keeps a job registered for the view during cancel() from being
            // cleared.
            if (LoadImageJobManager.getJob(imageView) === it) {
                LoadImageJobManager.clearJob(imageView)
            }
        }
    }
}
