// A stand-in for the libv2ray core's gomobile runtime (go.Seq): the real one hands the Android context to Go.
package go

import android.content.Context

object Seq {
    @JvmStatic
    fun setContext(context: Context) {}
}
