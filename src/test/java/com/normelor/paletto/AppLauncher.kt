package com.normelor.paletto

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

/**
 * The start command (not a test): runs the app under Robolectric, its host here, from the manifest's
 * launcher activity, and writes a PNG of each screen it opened to screen.dir.
 */
class AppLauncher {

    @RunWith(RobolectricTestRunner::class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    class Launch {
        @Test
        fun launch() {
            // Without -Dscreen.dir the PNGs are written under target.
            val dir = File(System.getProperty("screen.dir") ?: "target")
            // The first activity, the splash, is skipped since it finishes once it hands over.
            AppStart.launch().drop(1).forEach {
                val file = File(dir, "screen-${it.javaClass.simpleName}.png")
                AppStart.savePng(it, file)
                println("${it.javaClass.simpleName} shown: $file")
            }
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(Launch::class.java)
            result.failures.forEach { println(it.trace) }
            // The exit code is 0 only when the run had no failures, so a calling script can tell.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
