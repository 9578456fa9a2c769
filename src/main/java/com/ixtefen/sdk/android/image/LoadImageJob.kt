/*
 * Loads an image into an ImageView in the background. It first shows a placeholder shaped like the
 * target, then fetches a bitmap sized to the view from ImageCacheManager and makes it circular or
 * rounds its corners off the main thread. LoadImageJobManager holds at most one job per view, and
 * a new load cancels the old one. Each step that writes to the view first checks that its job is
 * still the registered one, so a stale load never replaces a newer image. The job is cancelled
 * when the view detaches after having been attached.
 */
package com.ixtefen.sdk.android.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.Size
import android.view.ViewTreeObserver
import android.widget.ImageView
import androidx.core.view.doOnAttach
import androidx.core.view.doOnDetach
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.getCoroutineScope
import com.ixtefen.sdk.android.exts.toBitmap
import com.ixtefen.sdk.android.exts.toCircular
import com.ixtefen.sdk.android.exts.toRoundedCorner
import com.ixtefen.sdk.android.utils.ImageTarget
import java.lang.ref.WeakReference
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.job
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

@PublishedApi
internal class LoadImageJob(
    private val imageView : ImageView
) {
    private val context: Context = imageView.context
    private val coroutineScope = getCoroutineScope(context)
    private val imageViewRef = WeakReference(imageView)

    fun load(imageTarget: ImageTarget) {
        // The placeholder is set at once, before the previous job is cancelled, so the view never
        // keeps showing an older image while this load runs.
        setPlaceHolder(imageView, imageTarget)
        LoadImageJobManager.getJob(imageView)?.cancel()
        // The job starts lazily so it is registered with setJob before its body runs. With
        // Main.immediate, an eager start could reach the ownership check before registration and
        // throw away the result.
        val loadJob = coroutineScope.launch(Dispatchers.Main.immediate, start = CoroutineStart.LAZY) {
            // A null uri gives a null bitmap, so only the placeholder stays visible.
            val bitmap = imageTarget.uri?.let { uri ->
                val size = imageViewRef.get()?.getTargetSize()
                ImageCacheManager.getOrPut(uri, size)
            }
            // Only the job still registered for this view may write its result.
            imageViewRef.get()
                ?.takeIf { LoadImageJobManager.getJob(it) == coroutineContext.job }
                ?.let { imageView ->
                    val currentJob = coroutineContext.job
                    imageView.setImage(imageTarget, bitmap, currentJob)
                    imageView.clearJob(currentJob)
                }
        }
        LoadImageJobManager.setJob(imageView, loadJob)

        // Cancel the load once the view leaves the window after having been attached
        imageView.doOnAttach { view ->
            view.doOnDetach {
                // Cancelling also ends a pending getTargetSize, and that removes its layout
                // listener.
                loadJob.cancel()
                imageView.clearJob(loadJob)
            }
        }
        loadJob.start()
    }

    /**
     * Returns the current size if the view is laid out. Otherwise it waits for a layout pass with
     * positive dimensions: a view that is 0x0 now and 200x100 after layout resumes with Size(200,
     * 100).
     */
    private suspend fun ImageView.getTargetSize(): Size {
        return when {
            width > 0 && height > 0 -> Size(width, height)
            else -> suspendCancellableCoroutine { continuation ->
                val observer = viewTreeObserver
                val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        if (width > 0 && height > 0) {
                            // The listener is removed before resuming so a later layout pass
                            // cannot resume the continuation a second time.
                            viewTreeObserver.removeOnGlobalLayoutListener(this)
                            continuation.resume(Size(width, height))
                        }
                    }
                }
                observer.addOnGlobalLayoutListener(listener)

                continuation.invokeOnCancellation {
                    viewTreeObserver.removeOnGlobalLayoutListener(listener)
                }
            }
        }
    }


    /**
     * Clears only when the registered job matches, so an old job that finishes or is detached
     * never removes a newer job's registration.
     */
    private fun ImageView.clearJob(currentJob: Job) {
        LoadImageJobManager.getJob(this)
            .takeIf { it == currentJob }
            ?.let { LoadImageJobManager.clearJob(this) }
    }

    /**
     * ColorDrawable placeholders are shaped directly. Other drawables are turned into a bitmap
     * first, and if that gives null, the view is cleared.
     */
    private fun setPlaceHolder(imageView: ImageView, target: ImageTarget) {
        val placeholder =
            when (val placeholder = target.placeHolder) {
                null -> null
                is ColorDrawable -> when {
                    target.isCircular -> placeholder.toCircular()
                    target.cornerRadius > 0f -> placeholder.toRoundedCorner(target.cornerRadius)
                    else -> placeholder
                }

                else -> when {
                    target.isCircular -> placeholder.toBitmap()?.toCircular()
                    target.cornerRadius > 0f -> placeholder.toBitmap()
                        ?.toRoundedCorner(target.cornerRadius)

                    else -> placeholder
                }
            }

        imageView.setImageDrawable(placeholder)
    }

    /**
     * Returns null when there is no bitmap or no shaping is needed. Circular takes priority, so
     * isCircular with cornerRadius 8f yields a circle.
     */
    private suspend fun createDrawable(target: ImageTarget, bitmap: Bitmap?): Drawable? {
        return when {
            bitmap != null && (target.isCircular || target.cornerRadius > 0f) -> withContext(MSDKDispatchers.IO) {
                when {
                    target.isCircular -> bitmap.toCircular()
                    else -> bitmap.toRoundedCorner(target.cornerRadius)
                }
            }
            else -> null
        }
    }

    /**
     * Ownership is checked again after shaping because a newer load may have started during the IO
     * switch. If both the drawable and the bitmap are null, the placeholder remains.
     */
    private suspend fun ImageView.setImage(target: ImageTarget, bitmap: Bitmap?, currentJob: Job?) {
        if (LoadImageJobManager.getJob(this) != currentJob) return

        val imageDrawable = createDrawable(target, bitmap)
        if (LoadImageJobManager.getJob(this) != currentJob) return

        when {
            imageDrawable != null -> setImageDrawable(imageDrawable)
            bitmap != null -> setImageBitmap(bitmap)
        }
    }
}
