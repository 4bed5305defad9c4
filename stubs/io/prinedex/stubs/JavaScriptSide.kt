// Stand-in for React Native's JavaScript side, which runs only inside a React Native app: a React
// context whose JavaScript modules record what native code emits (RCTDeviceEventEmitter.emit) instead
// of handing it to a JavaScript engine. Used to drive ProximiioMapboxModule as JavaScript would.
package io.prinedex.stubs

import android.content.Context
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.ReactApplicationContext
import java.lang.reflect.Proxy
import java.util.Collections

class JavaScriptSide(context: Context) : ReactApplicationContext(context) {
    /** Emitted events as (event name, data), in order. */
    val events: MutableList<Pair<String, Any?>> = Collections.synchronizedList(mutableListOf())

    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
            jsInterface.cast(Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, method, args ->
                if (method.name == "emit") events.add(args[0] as String to args.getOrNull(1))
                null
            })
}
