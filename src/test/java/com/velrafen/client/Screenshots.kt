package com.velrafen.client

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.WindowManager
import androidx.core.view.drawToBitmap
import java.io.File

/**
 * Screenshots under Robolectric (needs @GraphicsMode(NATIVE)). compose-ui-test's captureToImage()
 * waits for a real frame, which Robolectric's paused looper never draws, so the window's decor view
 * is drawn into a Bitmap instead, with any window above it (dialogs, popups).
 */
object Screenshots {
    fun window(activity: Activity): Bitmap {
        val decor = activity.window.decorView
        val bmp = decor.drawToBitmap()
        val canvas = Canvas(bmp)
        for (root in rootViews().filter { it !== decor && it.isShown && it.width > 0 }) {
            val lp = root.layoutParams as? WindowManager.LayoutParams
            if (lp != null && lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawARGB((lp.dimAmount * 255).toInt(), 0, 0, 0)
            }
            val loc = IntArray(2).also { root.getLocationOnScreen(it) }
            if (loc[0] == 0 && loc[1] == 0) { // Robolectric does not position dialog windows: centre them
                loc[0] = (bmp.width - root.width) / 2
                loc[1] = (bmp.height - root.height) / 2
            }
            canvas.save()
            canvas.translate(loc[0].toFloat(), loc[1].toFloat())
            root.draw(canvas)
            canvas.restore()
        }
        return bmp
    }

    /** All window root views (hidden WindowManagerGlobal.mViews, reachable under Robolectric). */
    fun rootViews(): List<View> {
        val wmg = Class.forName("android.view.WindowManagerGlobal")
        val instance = wmg.getMethod("getInstance").invoke(null)
        val field = wmg.getDeclaredField("mViews").apply { isAccessible = true }
        return (field.get(instance) as List<*>).filterIsInstance<View>()
    }

    fun saveWindow(activity: Activity, file: File) {
        file.absoluteFile.parentFile.mkdirs()
        file.outputStream().use { window(activity).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
