/*
 * Robolectric tests of the encrypted preference and text-file wrappers. The first test gives the
 * app a signing certificate through the package manager's shadow and seeds a plain preference. It
 * then writes through getCryptoSharedPreferences and reopens the store. It expects the new values
 * and the plain one to be readable and the plain file to be emptied. It also expects the entries
 * in a separate settings_crypto_v2 file, with neither key names nor values in clear. The second
 * test deletes a file that exists only in plain form.
 */
package com.ixtefen.sdk.android.security

import android.content.Context
import android.content.pm.Signature
import android.content.pm.SigningInfo
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.exts.getCryptoSharedPreferences
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class CryptoSharedPreferenceV2Test {

    @Test
    fun valuesRoundTripEncryptedAndPlainOnesMoveIn() {
        // As a device would: the app's signing certificate, which the keys derive from.
        val app = MSDK.application
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
            Shadow.newInstanceOf(SigningInfo::class.java).also {
                shadowOf(it).setSignatures(arrayOf(Signature("3082010a0282010100")))
            }
        val plain = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
        // commit writes synchronously, so the plain value is in place before the crypto store
        // opens and moves it in.
        plain.edit().putString("legacy", "kept").commit()

        app.getCryptoSharedPreferences("settings").edit()
            .putString("token", "secret-token").putLong("expiry", 42L).putStringSet("tags", setOf("a", "b"))
            .commit()

        val reopened = app.getCryptoSharedPreferences("settings")
        assertEquals("secret-token", reopened.getString("token", null))
        assertEquals(42L, reopened.getLong("expiry", 0))
        assertEquals(setOf("a", "b"), reopened.getStringSet("tags", null))
        assertEquals("kept", reopened.getString("legacy", null))
        assertTrue(plain.all.isEmpty())
        val stored = app.getSharedPreferences("settings_crypto_v2", Context.MODE_PRIVATE).all
        // The three values written plus the moved legacy one give the four stored entries.
        assertEquals(4, stored.size)
        // Neither the key name nor the secret value may show in any stored entry.
        assertTrue(stored.none { (key, value) -> "token" in key || "secret" in value.toString() })
    }

    @Test
    fun deletingATextFileNotYetMovedInRemovesItsPlainSource() {
        val source = File(MSDK.application.filesDir, "notes.txt").apply { writeText("kept") }

        // The plain source alone is expected to count as the file, so deleting it reports true.
        assertTrue(CryptoTextFile(source).delete())
        assertFalse(source.exists())
    }
}
