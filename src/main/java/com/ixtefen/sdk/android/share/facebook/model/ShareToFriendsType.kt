/*
 * Source-only IntDef that limits annotated ints to 0 for sharing to friends and 1 for inviting
 * friends. Lint checks it; nothing is enforced at runtime.
 */
package com.ixtefen.sdk.android.share.facebook.model

import androidx.annotation.IntDef

@Retention(AnnotationRetention.SOURCE)
@Target(
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY,
    AnnotationTarget.VALUE_PARAMETER,
    AnnotationTarget.LOCAL_VARIABLE
)
@IntDef(ShareToFriendsType.SHARE_TO_FRIENDS, ShareToFriendsType.INVITE_FRIENDS)
annotation class ShareToFriendsType {
    companion object {
        const val SHARE_TO_FRIENDS = 0
        const val INVITE_FRIENDS = 1
    }
}
