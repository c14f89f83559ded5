/*
 * Exposes to script a JS object with one method. That method registers the player adapter classes
 * that can be loaded at runtime and returns a JS object of their names. attachPlayer then uses
 * those classes to pick and attach an adapter for a native player. loadPlayerAdapters fills two
 * maps in step: playerAdapterClasses keeps the Java class for attachPlayer, and jsPlayerAdapters
 * gives script each name. attachPlayer finds no classes, and returns null, until
 * loadPlayerAdapters has run.
 */
package tv.zenmetor.smartlib.engine.player

import com.hippo.quickjs.android.JSObject
import com.hippo.quickjs.android.JSValue

import tv.zenmetor.motorjs.JSContext
import tv.zenmetor.motorjs.QuickJSUtils
import tv.zenmetor.smartlib.JSHelper
import tv.zenmetor.smartlib.engine.CoreEngine
import tv.zenmetor.smartlib.engine.manager.LoggerManager

class PlayerManagerHandler(private val jsContext: JSContext) {

    /**
     * Maps adapter name to class and holds only classes that loaded. A second load overwrites
     * entries under the same names rather than clearing the map.
     */
    private val playerAdapterClasses: HashMap<String, Class<*>> = HashMap()
    /**
     * Set at the start of each loadPlayerAdapters call. registerAdapter writes into it, so
     * registerAdapter must only run after that assignment.
     */
    private lateinit var jsPlayerAdapters: JSObject

    /**
     * Binds the listed methods of this handler onto a new JS object through JSHelper.addMethod.
     * Each name must match a method here, and the loop stops at the first binding that fails.
     */
    fun createJSObject(): JSObject {
        val playerManagerJS = jsContext.createJSObject()
        val methodDefinitions = listOf(
            JSHelper.MethodDefinition(
                name = "loadPlayerAdapters",
                returnType = JSValue::class.java
            )
        )

        for (def in methodDefinitions) {
            val success = JSHelper.addMethod(
                jsContext,
                this,
                playerManagerJS,
                def.name,
                def.returnType,
                *def.params
            )

            if (!success) {
                break
            }
        }

        return playerManagerJS
    }

    /**
     * Class.forName throws when a class is absent from the build, and the empty catch skips it, so
     * registerAdapter runs only for classes that loaded. For example, if only the generic class
     * exists, the result holds one property, generic.
     */
    fun loadPlayerAdapters(): JSValue {
        jsPlayerAdapters = jsContext.createJSObject()

        // Add ExoPlayer adapter
        try {
            registerAdapter(Class.forName("tv.zenmetor.smartlib.player.ExoPlayerAdapter"), "exoplayer")
        } catch (exception: Exception) {
            // Adapter is not available...
        }
        // Add Media3Player adapter
        try {
            registerAdapter(Class.forName("tv.zenmetor.smartlib.player.Media3Adapter"), "media3")
        } catch (exception: Exception) {
            // Adapter is not available...
        }
        // Add ExoPlayerSupport adapter
        try {
            registerAdapter(Class.forName("tv.zenmetor.smartlib.player.ExoPlayerAdapterSupport"), "exoplayersupport")
        } catch (exception: Exception) {
            // Adapter is not available...
        }
        // Add ExoPlayerSupport 2.12.0 adapter
        try {
            registerAdapter(Class.forName("tv.zenmetor.smartlib.player.ExoPlayerAdapterSupport2_12_0"), "exoplayersupport-2.12.0")
        } catch (exception: Exception) {
            // Adapter is not available...
        }
        // Add Generic adapter
        try {
            registerAdapter(Class.forName("tv.zenmetor.smartlib.player.GenericPlayerAdapter"), "generic")
        } catch (exception: Exception) {
            // Adapter is not available...
        }
        // Add Labgency adapter
        try {
            registerAdapter(Class.forName("tv.zenmetor.smartlib.player.LabgencyPlayerAdapter"), "labgency")
        } catch (exception: Exception) {
            // Adapter is not available...
        }
        // Add Visualon adapter
        try {
            registerAdapter(Class.forName("tv.zenmetor.smartlib.player.VisualOnPlayerAdapter"), "visualon")
        } catch (exception: Exception) {
            // Adapter is not available...
        }
        // Add VOPlayer adapter
        try {
            registerAdapter(Class.forName("tv.zenmetor.smartlib.player.VOPlayerAdapter"), "voplayer")
        } catch (exception: Exception) {
            // Adapter is not available...
        }
        // Add Kaltura adapter
        try {
            registerAdapter(Class.forName("tv.zenmetor.smartlib.player.KalturaPlayerAdapter"), "kaltura")
        } catch (exception: Exception) {
            // Adapter is not available...
        }
        // Add ConnectPlayer adapter
        try {
            registerAdapter(Class.forName("tv.zenmetor.smartlib.player.ConnectPlayerAdapter"), "connectplayer")
        } catch (exception: Exception) {
            // Adapter is not available...
        }
        // Add THEOPlayer adapter
        try {
            registerAdapter(Class.forName("tv.zenmetor.smartlib.player.THEOPlayerAdapter"), "theoplayer")
        } catch (exception: Exception) {
            // Adapter is not available...
        }
        // Add BitmovinPlayer adapter
        try {
            registerAdapter(Class.forName("tv.zenmetor.smartlib.player.BitmovinPlayerAdapter"), "bitmovin")
        } catch (exception: Exception) {
            // Adapter is not available...
        }

        return jsPlayerAdapters
    }

    /**
     * Tries each registered class in HashMap iteration order, not registration order, and builds a
     * new instance through its no-argument constructor. The first instance whose checkPlayer
     * accepts the player and listener wins. A constructor failure or a class that is not a
     * PlayerAdapterHandler is printed, and the loop moves on. If none matches, the player and
     * listener class names are logged as warnings and null is returned.
     */
    fun attachPlayer(player: Any, listener: Any?): PlayerAdapterHandler? {
        for (adapterClass in playerAdapterClasses.values) {
            try {
                val adapter = adapterClass.getConstructor().newInstance() as PlayerAdapterHandler
                if (adapter.checkPlayer(player, listener)) {
                    // This is queued, not run here: the script-side attach happens later on the
                    // core executor. The same-thread attach below runs before this method returns.
                    CoreEngine.instance.coreExecutor.execute {
                        attachPlayerAsync(this, adapter, player, listener)
                    }
                    adapter.attachPlayerOnSameThread(player, listener)
                    return adapter
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }
        LoggerManager.instance.printWarnLogs(TAG, "Player type: " + player.javaClass.name)
        if (listener != null) {
            LoggerManager.instance.printWarnLogs(TAG, "Listener type: " + listener.javaClass.name)
        } else {
            LoggerManager.instance.printWarnLogs(TAG, "Listener type: null")
        }
        return null
    }

    private fun registerAdapter(adapterClass: Class<*>, adapterName: String) {
        playerAdapterClasses[adapterName] = adapterClass
        // The property value is the name itself, so script sees each available adapter as name:
        // name.
        jsPlayerAdapters.setProperty(adapterName, jsContext.createJSString(adapterName))
    }

    companion object {
        private const val TAG = "BpkPlayerManagerHandler"

        private fun attachPlayerAsync(
            bpkPlayerManagerHandler: PlayerManagerHandler,
            bpkPlayerAdapterHandler: PlayerAdapterHandler,
            player: Any,
            listener: Any?
        ) {
            // Builds a new smartlib.PlayerAdapter script object in this handler's context and
            // hands it to the adapter together with the player and listener.
            val playerAdapterJS = QuickJSUtils.create(bpkPlayerManagerHandler.jsContext, "smartlib.PlayerAdapter")
            bpkPlayerAdapterHandler.attachPlayer(playerAdapterJS, player, listener)
        }
    }
}
