// Stand-in for J2V8's com.eclipsesource.v8.V8 (a JavaScript runtime on Google's native V8 engine,
// which cannot load here). It offers the members the library calls: createV8Runtime(),
// executeVoidScript(String), executeScript(String) and release(), and hands the scripts on to
// Mozilla Rhino (interpreted, ES6 language level). Scripts of one runtime share one global scope; a JavaScript
// string comes back as java.lang.String, undefined and null as null.
package com.eclipsesource.v8

import org.mozilla.javascript.Context
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.Undefined

class V8 private constructor() {

    private val scope: ScriptableObject = withContext { it.initStandardObjects() }

    fun executeVoidScript(script: String) {
        withContext { it.evaluateString(scope, script, "script", 1, null) }
    }

    /**
     * A JavaScript object or array comes back as a Rhino object here, where J2V8 returns a
     * V8Object or V8Array that the caller must release.
     */
    fun executeScript(script: String): Any? {
        val result = withContext { it.evaluateString(scope, script, "script", 1, null) }
        return when (result) {
            is CharSequence -> result.toString()
            is Undefined -> null
            else -> result
        }
    }

    // Rhino's scope is plain Java objects that the garbage collector frees, so nothing is held.
    fun release() {}

    // Rhino binds a Context to the calling thread, so each call enters and leaves one.
    private fun <T> withContext(block: (Context) -> T): T {
        val context = Context.enter()
        try {
            context.languageVersion = Context.VERSION_ES6
            context.isInterpretedMode = true
            return block(context)
        } finally {
            Context.exit()
        }
    }

    companion object {
        @JvmStatic
        fun createV8Runtime(): V8 = V8()
    }
}
