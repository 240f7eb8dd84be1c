// A stand-in for the TUN device where VpnService.Builder.establish() gives none (under Robolectric).
package com.velrafen.stub

import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import java.io.FileDescriptor
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel

/**
 * A stand-in for the TUN interface that VpnService.Builder.establish() hands out on a device.
 * Under Robolectric establish() has no VPN behind it and gives null; there the interface is one end
 * of a connected loopback socket pair. What the app writes to its TUN arrives at [peer] (the end the
 * system's network stack would hold); what is written to [peer] the app reads from its TUN. Closing
 * the app's descriptor shuts its end down. On a device the builder's own result is returned untouched.
 */
object StandInTun {
    /** The stack's end of the interface handed out last. */
    @Volatile var peer: SocketChannel? = null
        private set

    fun establish(builder: VpnService.Builder): ParcelFileDescriptor? {
        val real = builder.establish()
        if (real != null || Build.FINGERPRINT != "robolectric") return real
        val loopback = InetAddress.getLoopbackAddress()
        val (app, stack) = ServerSocketChannel.open().use { server ->
            server.bind(InetSocketAddress(loopback, 0))
            val app = SocketChannel.open(InetSocketAddress(loopback, server.socket().localPort))
            app to server.accept()
        }
        app.socket().tcpNoDelay = true
        stack.socket().tcpNoDelay = true
        peer = stack
        return Tun(app, privateField(app, app.javaClass.getDeclaredField("fd")) as FileDescriptor)
    }

    private class Tun(private val channel: SocketChannel, private val fd: FileDescriptor) : ParcelFileDescriptor(fd) {
        override fun getFileDescriptor(): FileDescriptor = fd

        override fun getFd(): Int = privateInt(fd, FileDescriptor::class.java.getDeclaredField("fd"))

        override fun close() {
            runCatching { channel.shutdownInput() }
            runCatching { channel.shutdownOutput() }
            channel.close()
            runCatching { super.close() } // releases the descriptor's close guard
        }
    }

    // JDK-private fields, read through Unsafe so that java.base need not be opened to the app.
    private val unsafeClass = Class.forName("sun.misc.Unsafe")
    private val unsafe = unsafeClass.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)

    private fun offset(field: java.lang.reflect.Field): Long =
        unsafeClass.getMethod("objectFieldOffset", java.lang.reflect.Field::class.java).invoke(unsafe, field) as Long

    private fun privateField(owner: Any, field: java.lang.reflect.Field): Any? =
        unsafeClass.getMethod("getObject", Any::class.java, Long::class.javaPrimitiveType).invoke(unsafe, owner, offset(field))

    private fun privateInt(owner: Any, field: java.lang.reflect.Field): Int =
        unsafeClass.getMethod("getInt", Any::class.java, Long::class.javaPrimitiveType).invoke(unsafe, owner, offset(field)) as Int
}
