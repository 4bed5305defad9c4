/*
 * Registers the React Native bridge contents: no view managers and one `ProximiioMapboxModule`.
 */
package com.valriren

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import java.util.Arrays

class ProximiioMapboxPackage : ReactPackage {
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        return emptyList()
    }

    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        // A new module instance is built on each call, bound to the given context.
        return Arrays.asList<NativeModule>(
                ProximiioMapboxModule(reactContext)
        )
    }
}
