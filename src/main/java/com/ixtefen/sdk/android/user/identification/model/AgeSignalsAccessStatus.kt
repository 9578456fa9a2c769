/*
 * Restricts Int values for Age Signals access status to four named constants.
 */
package com.ixtefen.sdk.android.user.identification.model

import androidx.annotation.IntDef

/**
 * Status lists for the Age Signals API
 */
@IntDef(
    AgeSignalsAccessStatus.UNSPECIFIED,
    AgeSignalsAccessStatus.SHARED,
    AgeSignalsAccessStatus.NOT_SHARED,
    AgeSignalsAccessStatus.VERIFICATION_REQUIRED
)
/**
 * With SOURCE retention the annotation is dropped after compilation, so it adds nothing at runtime
 * and only guides lint checks on annotated values.
 */
@Retention(AnnotationRetention.SOURCE)
@Target(
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY,
    AnnotationTarget.VALUE_PARAMETER,
    AnnotationTarget.LOCAL_VARIABLE
)
annotation class AgeSignalsAccessStatus {
    companion object {
        const val UNSPECIFIED = 0
        const val SHARED = 1
        const val NOT_SHARED = 2
        const val VERIFICATION_REQUIRED = 3
    }
}
