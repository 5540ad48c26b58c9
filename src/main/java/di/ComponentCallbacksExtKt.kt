package di

import android.content.ComponentCallbacks
import component.ScopeOwner
import core.Scope
import registry.ScopeRegistry

/**
 * Components that are not a ScopeOwner fall back to the root scope from ScopeRegistry.
 */
val ComponentCallbacks.scope: Scope
    get() = if (this is ScopeOwner) {
        scope
    } else {
        ScopeRegistry.root()
    }
