package com.ixtefen.sdk.android.image

import android.widget.ImageView
import com.ixtefen.sdk.android.R
import kotlinx.coroutines.Job

/**
 * The load job of each ImageView, kept in the view's tag.
 */
@PublishedApi
internal object LoadImageJobManager {

    fun getJob(imageView: ImageView): Job? = imageView.getTag(R.id.msdk_tag_id_for_load_image_job) as? Job

    fun setJob(imageView: ImageView, job: Job) {
        imageView.setTag(R.id.msdk_tag_id_for_load_image_job, job)
    }

    fun clearJob(imageView: ImageView) {
        imageView.setTag(R.id.msdk_tag_id_for_load_image_job, null)
    }
}
