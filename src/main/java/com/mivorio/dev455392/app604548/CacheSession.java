package com.mivorio.dev455392.app604548;

/**
 * A screen's session with AudioCacheService. Audio433457 keeps one in a field and drops it when
 * the cache service disconnects; nothing else is asked of it.
 */
class CacheSession {
}
