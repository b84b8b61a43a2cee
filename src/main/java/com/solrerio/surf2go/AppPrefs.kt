/*
 * Stores update-check state in a private shared-preferences file, writing each change
 * asynchronously with apply.
 */
package com.solrerio.surf2go

import android.content.Context
import android.content.SharedPreferences

class AppPrefs(context: Context) {
    private val sp = context.getSharedPreferences("solrerio_surf2go", Context.MODE_PRIVATE)

    /**
     * Both properties read as 0 until they are first written.
     */
    var lastUpdateCheck: Long
        get() = sp.getLong("update_last_check", 0L)
        set(v) = sp.edit().putLong("update_last_check", v).apply()

    var skippedVersion: Int
        get() = sp.getInt("update_skipped_version", 0)
        set(v) = sp.edit().putInt("update_skipped_version", v).apply()
}
