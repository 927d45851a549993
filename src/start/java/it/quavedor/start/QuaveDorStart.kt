/*
 * Starts the app's launcher activity under Robolectric and dumps its first screen, both as text
 * and as an image. The keystore and the StandIns servers have to be in place before launch,
 * because the activity may read encrypted settings and reach the network as it comes up. After
 * setup, the decor view is walked depth-first for the text of every shown TextView and then drawn
 * into a bitmap that is saved as a PNG.
 */
package it.quavedor.start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import it.quavedor.stubs.KeystoreStandIn
import it.quavedor.stubs.StandIns
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start: the host's part only. It installs the keystore stand-in, brings up the backend and
 * merchant stand-ins, launches the manifest's launcher activity in Robolectric, prints the screen's
 * visible texts and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QuaveDorStart {
    @Test
    fun start() {
        KeystoreStandIn.install()
        // The merchant jobs this run starts with are read from this file.
        StandIns.start(File("stubs/merchant-jobs.json"))
        val context = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        // first() throws if the manifest declares no launcher activity for the package.
        val entry = context.packageManager.queryIntentActivities(launch, 0).first().activityInfo
        launch.setClassName(entry.packageName, entry.name)
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(entry.name) as Class<Activity>
        // setup() takes the activity through create, start, resume and a layout pass, so the decor
        // view has its size before it is drawn.
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        val root = activity.window.decorView
        println("---- screen ----")
        visibleTexts(root).forEach(::println)
        // createBitmap rejects zero sizes, so a decor view that never got a size still gives a 1×1
        // image instead of failing.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // A missing target folder makes outputStream throw.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- screen written to target/screen.png ----")
    }

    /**
     * A view that is not shown cuts off its whole subtree; texts come out in child order, and
     * blank texts are skipped.
     */
    private fun visibleTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
