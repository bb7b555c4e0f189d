package com.dorralia.raftr.rafts

import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.visibleTexts
import com.dorralia.raftr.waitFor
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProbeTest {
    @get:Rule
    val server = TestBackend()

    @Test
    fun probe() {
        val main = server.openRaft("ada@northfield.example", "ada-pass-1", 1)
        main.tap("Info")
        waitFor(5) { false }
        println("PROBE texts " + visibleTexts(main) + " / " + dialogTexts())
    }
}
