package com.solrerio.surf2go

/** An available update release. */
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val sizeBytes: Long,
    val notes: String,
    val mandatory: Boolean,
    /** Installed builds older than this are forced to update. */
    val minVersionCode: Int
) {
    fun isRequired(): Boolean = mandatory || BuildConfig.VERSION_CODE < minVersionCode
}
