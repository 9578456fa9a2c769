package com.ixtefen.sdk.android.storage

/**
 * Storage that outlives the app's own data, such as a backup file.
 */
interface PersistentStorage {

    /**
     * Turns the stored text into entries and back.
     */
    interface Parser {
        fun deserialize(content: String): Map<String, String>

        fun serialize(map: Map<String, String>): String
    }
}
