/*
 * Contract for objects exposed to page JavaScript, each under a reserved name.
 */
package com.ixtefen.sdk.android.jsInterface

interface JsInterface {
    @BuiltInJsInterfaceName
    val name: String
}
