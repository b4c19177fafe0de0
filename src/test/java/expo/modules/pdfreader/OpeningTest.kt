package expo.modules.pdfreader

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OpeningTest {
    @Test
    fun plainPathOpensAndReportsReady() {
        val host = TestHost()
        val ready = host.open(TestHost.makePdf(3))
        assertEquals(3, ready["totalPages"])
        assertEquals(3, host.view.pageEntries.size)
    }
}
