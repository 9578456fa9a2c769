/*
 * Maps platform type codes to the package names of their apps, tells whether any of those apps is
 * installed, and hashes this app's signing certificates to SHA-256 hex. Nothing is cached: each
 * call asks the PackageManager again.
 */
package com.ixtefen.sdk.android.app

import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.model.PlatformType
import com.ixtefen.sdk.android.utils.HexUtils
import java.security.MessageDigest

/**
 * Facts about installed apps: the platforms' own apps, and this app's signing certificates.
 */
object AppManager {

    /**
     * Keyed by PlatformType codes; a platform with two apps, such as TIKTOK, counts as installed
     * when either package is present.
     */
    private val platformPackages: Map<Int, List<String>> = mapOf(
        PlatformType.FACEBOOK to listOf("com.facebook.katana", "com.facebook.lite"),
        PlatformType.GOOGLE to listOf("com.google.android.gms"),
        PlatformType.GOOGLE_PLAY_GAMES to listOf("com.google.android.play.games"),
        PlatformType.LINE to listOf("jp.naver.line.android"),
        PlatformType.VK to listOf("com.vkontakte.android"),
        PlatformType.TWITTER to listOf("com.twitter.android"),
        PlatformType.TIKTOK to listOf("com.zhiliaoapp.musically", "com.ss.android.ugc.trill"),
        PlatformType.WHATSAPP to listOf("com.whatsapp"),
        PlatformType.TELEGRAM to listOf("org.telegram.messenger"),
        PlatformType.INSTAGRAM to listOf("com.instagram.android"),
        PlatformType.YOUTUBE to listOf("com.google.android.youtube"),
    )

    /**
     * The package names of the platform's own apps; empty for a platform without one.
     */
    fun getPackageNames(platformType: Int): List<String> = platformPackages[platformType].orEmpty()

    /**
     * A package counts as installed when getPackageInfo returns and as absent on
     * NameNotFoundException; a type missing from the map has an empty list, so the answer is
     * false.
     */
    fun isInstalled(platformType: Int): Boolean {
        val packageManager = MSDK.application.packageManager
        return getPackageNames(platformType).any {
            try {
                packageManager.getPackageInfo(it, 0)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }
    }

    /**
     * The hex SHA-256 of each certificate this app is signed with, joined by ","; empty when the
     * package has none.
     */
    val signingCertSha256ListDigest: String
        @JvmName("signingCertSha256ListDigest") get() = getSigningCertSha256ListDigest()

    fun getSigningCertSha256ListDigest(): String =
        signatures().joinToString(",") {
            // A new MessageDigest for each certificate, so every hash starts clean; with two
            // signers the result looks like "AB…,CD…".
            HexUtils.toHexBinary(MessageDigest.getInstance("SHA-256").digest(it.toByteArray()))
        }

    @Suppress("DEPRECATION")
    private fun signatures(): List<Signature> {
        val application = MSDK.application
        // From Android P on, apkContentsSigners gives the certificates the APK is signed with now;
        // older versions read the deprecated signatures field. A null on either path gives an
        // empty list.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            application.packageManager
                .getPackageInfo(application.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                .signingInfo?.apkContentsSigners?.toList().orEmpty()
        } else {
            application.packageManager
                .getPackageInfo(application.packageName, PackageManager.GET_SIGNATURES)
                .signatures?.toList().orEmpty()
        }
    }
}
