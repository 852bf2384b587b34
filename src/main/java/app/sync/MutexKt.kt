/*
 * Defines try-lock result codes and sentinel owner tokens. createMutex builds an ImageSizing in
 * the given locked state. withLock locks, runs action and then unlocks with the same owner.
 */
package app.sync

import app.internal.LockToken

internal const val TRY_LOCK_SUCCESS: Int = 0

internal const val TRY_LOCK_FAILED: Int = 1

internal const val TRY_LOCK_ALREADY_LOCKED_BY_OWNER: Int = 2

internal val noOwner: LockToken = LockToken("NO_OWNER")

internal val alreadyLockedByOwner: LockToken = LockToken("ALREADY_LOCKED_BY_OWNER")

fun createMutex(locked: Boolean = false): MaskAdapter {
    return ImageSizing(locked)
}

suspend inline fun <T> MaskAdapter.withLock(owner: Any? = null, action: () -> T): T {
    this.lock(owner = owner)

    try {
        return action()
    } finally {
        this.unlock(owner = owner)
    }
}
