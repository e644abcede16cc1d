// Stand-in for Fabric (a crash service, not served): with starts the given kits and logs it.
package io.fabric.sdk.android

import android.content.Context
import android.util.Log

abstract class Kit

class Fabric private constructor(val kits: List<Kit>) {
    companion object {
        @JvmStatic
        fun with(context: Context, vararg kits: Kit): Fabric {
            val fabric = Fabric(kits.toList())
            Log.i("Fabric", "Initialized kits: ${kits.joinToString { it.javaClass.simpleName }}")
            return fabric
        }
    }
}
