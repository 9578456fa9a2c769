/*
 * Where the guest backup file lives in shared storage: its folder relative to the storage root,
 * and its name: the game's custom file name when one is set, otherwise one that carries the app id
 * so each game keeps its own file.
 */
package com.ixtefen.sdk.android.login.guest.backup

import android.os.Environment
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.utils.MetaDataProvider
import java.io.File

internal object GuestLocalBackupFileManager {

    fun getRelativeFilePath(): String = "${Environment.DIRECTORY_DOCUMENTS}/${MSDK.application.packageName}/"

    val file: BackupFile
        get() = BackupFile(MSDK.getConfigs().guestLoginConfigs.customExternalFileName.ifEmpty { "guest_${MetaDataProvider.getAppId()}.dat" })

    class BackupFile(val fileName: String) {
        fun toFile(): File = File(getRelativeFilePath(), fileName)
    }
}
