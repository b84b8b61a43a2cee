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
    // 4 is the version code of this build.
    fun isRequired(): Boolean = mandatory || 4 < minVersionCode
}
