package dev.velratro.warroom

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.lifecycle.ViewModelProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: `mvn -B test -Dtest=LaunchWarRoom [-Dwarroom.state=FILE]` runs the app under Robolectric against the
 * stand-in servers, prints the screen's text after the first refresh and writes target/warroom.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchWarRoom {
    /**
     * Order 0 makes this the outer rule, so the servers run and the warroom.base properties are
     * set before the activity starts and reads them.
     */
    @get:Rule(order = 0)
    val servers = StubRule(System.getProperty("warroom.state", "stubs/warroom-state.json"))

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        val vm = ViewModelProvider(rule.activity)[AppViewModel::class.java]
        // Waiting for idle inside the condition lets Compose settle on each poll. lastUpdatedMs
        // becomes non-null after the first refresh, and the wait gives up after 30 s.
        rule.waitUntil(30_000) { rule.waitForIdle(); vm.lastUpdatedMs != null }
        rule.waitForIdle()
        println(texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString("\n"))

        val view = rule.activity.window.decorView
        // The bitmap takes the decor view's size, which the @Config qualifiers set to 411x1600 dp.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/warroom.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/warroom.png")
    }

    /**
     * Walks the unmerged tree depth-first, listing a node's own texts before its children's.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
}
