/*
 * Three file kinds: an image, a video, or the default kind.
 */
package com.ixtefen.sdk.android.model

enum class FileType {
    IMAGE,
    VIDEO,
    DEFAULT,
}
