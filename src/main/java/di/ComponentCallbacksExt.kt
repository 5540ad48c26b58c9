/*
 * Gives any Android component a Koin scope to resolve from, whether or not it owns one.
 */
package di

import android.content.ComponentCallbacks
import org.koin.core.annotation.KoinInternal
import org.koin.core.context.GlobalContext
import org.koin.core.scope.KoinScopeComponent
import org.koin.core.scope.Scope

/**
 * Components that are not a KoinScopeComponent fall back to Koin's root scope.
 */
@OptIn(KoinInternal::class)
val ComponentCallbacks.scope: Scope
    get() = if (this is KoinScopeComponent) {
        // Smart cast: this reads KoinScopeComponent's own scope, not this extension property, so
        // it does not recurse.
        scope
    } else {
        GlobalContext.get().scopeRegistry.rootScope
    }
