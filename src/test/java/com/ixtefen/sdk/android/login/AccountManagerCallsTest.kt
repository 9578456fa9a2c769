/*
 * Exercises the public calls of AccountManager outside the login jobs. Each callback result is
 * captured into a local var and awaited with waitUntil. Sign-in flows are played through by taking
 * each started activity and returning its result to the proxy activity that launched it. The guest
 * tests also reach the guest backup through MediaStore. One writes a backup and finds it again by
 * display name, one reads from two files with the same name, and one deletes keys while no file
 * exists, watching for an uncaught crash on the main thread.
 */
package com.ixtefen.sdk.android.login

import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.provider.MediaStore
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.bind.listener.OnBindPlatformInfoListener
import com.ixtefen.sdk.android.bind.model.BindPlatformInfoResponse
import com.ixtefen.sdk.android.gson.GsonFactory
import com.ixtefen.sdk.android.lifecycle.getLifecycleScope
import com.ixtefen.sdk.android.login.guest.backup.GuestDefaultLocalBackup
import com.ixtefen.sdk.android.login.guest.backup.GuestLocalBackupFileManager
import com.ixtefen.sdk.android.login.guest.storage.GuestSharedPrefStorage
import com.ixtefen.sdk.android.login.listener.OnLogoutListener
import com.ixtefen.sdk.android.login.model.GuestAccount
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.LoginToken
import com.ixtefen.sdk.android.model.MSDKError
import com.ixtefen.sdk.android.storage.PersistentStorage
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * AccountManager's other public calls, against the server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class AccountManagerCallsTest : LoginTestSupport() {

    @Test
    fun availableLoginPlatforms() {
        var platforms: Result<List<Int>>? = null
        AccountManager(host).getAvailableLoginPlatforms { platforms = it }
        waitUntil("the platforms") { platforms != null }

        // The list must match exactly and in order; the ids are the values LoginParams takes, such
        // as 8 for the Google login below.
        assertEquals(listOf(1, 3, 4, 8, 13, 14), platforms!!.unwrap())
    }

    @Test
    fun platformBindingTokenThenBindingInfo() {
        val manager = AccountManager(host)
        val statuses = Statuses()
        manager.login(LoginParams(8), statuses)
        // Two activities start: the proxy first, then the sign-in screen it opens. Returning the
        // second one's result to the proxy completes the login.
        val proxy = startedActivity()
        returnResult(startedActivity(), proxy)
        waitForEnd(statuses)
        // Once logged in with platform 8, its access token can be read, and the test expects the
        // Google token that starts with google.
        assertTrue(manager.getPlatformAccessToken(8).startsWith("google."))

        var bindToken: Result<LoginToken>? = null
        manager.getPlatformBindingToken(3) { bindToken = it }
        val bindProxy = startedActivity()
        returnResult(startedActivity(), bindProxy)
        waitUntil("the binding token") { bindToken != null }
        assertEquals(3, bindToken!!.unwrap()!!.loginPlatform)
        // The bind flow yields a token for platform 3, yet the info below lists only 8 as bound
        // and the login platform stays 8.
        manager.onBindPlatformCompleted()

        var info: Any? = null
        manager.getPlatformBindingInfo(object : OnBindPlatformInfoListener {
            override fun onSuccess(response: BindPlatformInfoResponse) { info = response }
            override fun onFailure(error: MSDKError) { info = error }
        })
        waitUntil("the binding info") { info != null }
        val bound = info as BindPlatformInfoResponse
        assertEquals(AccountManager.getLastLoginRecord()!!.openId, bound.openId)
        assertEquals(listOf(8), bound.boundPlatforms)
        assertEquals(8, AccountManager.getLoginPlatformType())
    }

    @Test
    fun logoutWithListener() {
        val manager = AccountManager(host)
        loginAsGuest(manager)

        var loggedOut: Boolean? = null
        manager.logout(object : OnLogoutListener {
            override fun onLogout(isSuccess: Boolean) { loggedOut = isSuccess }
        })
        // The listener reports success as a Boolean; null until it is called lets waitUntil tell
        // "not yet" apart from false.
        waitUntil("the logout") { loggedOut != null }

        assertEquals(true, loggedOut)
        assertFalse(AccountManager.isLoggedIn())
    }

    @Test
    fun guestAccountCalls() {
        val manager = AccountManager(host)
        loginAsGuest(manager)
        val uid = manager.getGuestUID()
        assertTrue(manager.hasGuestAccount())
        // While the guest is logged in, the internal lookup gives the same UID as the public
        // getter.
        assertEquals(uid, AccountManagerInternal.getGuestUIDIfLogin())

        // deleteGuest returns the UID it removed and the logout finishes asynchronously, hence the
        // wait before checking that the account is gone.
        assertEquals(uid, manager.deleteGuest())
        waitUntil("the logout") { !AccountManager.isLoggedIn() }
        assertFalse(manager.hasGuestAccount())
    }

    @Test
    fun guestBackupUnderTheGamesFileNameIsFoundBack() {
        // Set on the shared configs before the backup so the file is written under this name; the
        // MediaStore query below looks for it by this prefix.
        MSDK.getConfigs().guestLoginConfigs.setCustomExternalFileName("fcm_guest.dat")
        val manager = AccountManager(host)
        loginAsGuest(manager)
        val uid = manager.getGuestUID()
        var backup: Result<GuestAccount>? = null
        manager.backupGuest { backup = it }
        waitUntil("the backup") { backup != null }
        assertEquals(uid, backup!!.unwrap()!!.uid)

        // The device forgets the guest; the player picks the backup file by the game's name.
        GuestSharedPrefStorage().clear()
        val files = MediaStore.Files.getContentUri("external")
        val id = host.contentResolver.query(files, arrayOf(MediaStore.Files.FileColumns._ID),
            "${MediaStore.Files.FileColumns.DISPLAY_NAME} LIKE ?", arrayOf("fcm_guest.dat%"), null)!!.use {
            assertTrue(it.moveToFirst())
            it.getLong(0)
        }
        var found: Result<GuestAccount>? = null
        manager.findBackGuest { found = it }
        val proxy = shadowOf(startedActivity())
        // findBackGuest opens a picker through a proxy activity; this returns RESULT_OK with the
        // content URI of the backup, as if the player had chosen the file.
        proxy.receiveResult(proxy.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(ContentUris.withAppendedId(files, id)))
        waitUntil("the find back") { found != null }
        assertEquals(uid, found!!.unwrap()!!.uid)
    }

    /** The backup as the guest account keeps it: one JSON object. */
    private fun guestBackup() = GuestDefaultLocalBackup(host, object : PersistentStorage.Parser {
        @Suppress("UNCHECKED_CAST")
        override fun deserialize(content: String) =
            (GsonFactory.gson.fromJson(content, Map::class.java) as Map<String, String>?).orEmpty()
        override fun serialize(map: Map<String, String>): String = GsonFactory.gson.toJson(map)
    })

    @Test
    fun guestBackupReadsTheNewestOfTwoFiles() {
        // An older file sits next to a later copy under the backup's name.
        listOf("old", "new").forEach { uid ->
            val row = host.contentResolver.insert(MediaStore.Files.getContentUri("external"), ContentValues().apply {
                put(MediaStore.Files.FileColumns.DISPLAY_NAME, GuestLocalBackupFileManager.file.fileName)
                put(MediaStore.Files.FileColumns.MIME_TYPE, "application/octet-stream")
                put(MediaStore.Files.FileColumns.RELATIVE_PATH, GuestLocalBackupFileManager.getRelativeFilePath())
            })!!
            // Each file holds a minimal backup with only a uid, which is enough to tell which file
            // was read.
            host.contentResolver.openOutputStream(row)!!.use { it.write("""{"uid":"$uid"}""".toByteArray()) }
        }
        var read: Result<Map<String, String>>? = null
        guestBackup().read { read = it }
        waitUntil("the read") { read != null }
        // Both files carry the same name and path, so a read of "new" shows that the later file
        // wins.
        assertEquals("new", read!!.unwrap()!!["uid"])
    }

    @Test
    fun deletingKeysWithNoBackupFileDoesNotCrash() {
        // A failure inside the background delete would not reach this call. The main thread's
        // uncaught-exception handler is therefore swapped for one that records the failure, and
        // the old handler is restored in finally.
        val main = Thread.currentThread()
        val handler = main.uncaughtExceptionHandler
        var crash: Throwable? = null
        main.setUncaughtExceptionHandler { _, e -> crash = e }
        try {
            guestBackup().delete("uid")
            // The delete counts as done once the host lifecycle scope's Job has no children left.
            waitUntil("the delete") { host.getLifecycleScope().coroutineContext[Job]!!.children.none() }
        } finally {
            main.uncaughtExceptionHandler = handler
        }
        assertNull(crash)
    }
}
