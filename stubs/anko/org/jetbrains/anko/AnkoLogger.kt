// Stand-in for Anko's AnkoLogger (anko-commons is not served): only the member the app overrides.
package org.jetbrains.anko

interface AnkoLogger {
    val loggerTag: String
        get() = javaClass.simpleName.take(23)
}
