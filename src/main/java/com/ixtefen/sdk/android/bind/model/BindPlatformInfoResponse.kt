/*
 * The server's reply listing the platforms bound to an account, handed to the game unread.
 */
package com.ixtefen.sdk.android.bind.model

class BindPlatformInfoResponse
