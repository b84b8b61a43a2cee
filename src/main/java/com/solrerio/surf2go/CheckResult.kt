/*
 * Models the three possible outcomes of an update check.
 */
package com.solrerio.surf2go

sealed class CheckResult {
    object UpToDate : CheckResult()
    data class Available(val info: UpdateInfo) : CheckResult()
    data class Failed(val reason: String) : CheckResult()
}
