/*
 * Source-only IntDef that lets lint check that an int marked @PlayerInfoType is CREATE (0) or
 * UPDATE (1). Nothing of it stays in bytecode, so runtime values are not checked.
 */
package com.ixtefen.sdk.android.login.model

import androidx.annotation.IntDef
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget

@IntDef(value = [
    PlayerInfoType.CREATE,
    PlayerInfoType.UPDATE
])
@Retention(AnnotationRetention.SOURCE)
@Target(
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY,
    AnnotationTarget.VALUE_PARAMETER,
    AnnotationTarget.LOCAL_VARIABLE
)
annotation class PlayerInfoType {
    companion object {
        /** for create player **/
        const val CREATE = 0

        /** for update player **/
        const val UPDATE = 1
    }
}
