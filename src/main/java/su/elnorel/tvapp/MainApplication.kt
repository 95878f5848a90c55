/*
 * Hands React Native a single host whose only package is TvAppPackage.
 */
package su.elnorel.tvapp

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

class MainApplication : Application(), ReactApplication {

    /**
     * One host per application, so every caller shares its instance manager and React context.
     */
    private val host = object : ReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> = listOf(TvAppPackage())
    }

    override fun getReactNativeHost(): ReactNativeHost = host
}
