/*
 * Checks how the url prop turns into an open document: a PDF served over loopback HTTP, a plain
 * path and a file URI each reach onReady with three pages, while a missing file, an HTTP 404 and a
 * file that is not a PDF each log one "Load error" under the ExpoPdfReader tag and fire no event
 * at all.
 */
package expo.modules.pdfreader

import android.util.Log
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class OpeningTest {
    private val pdf3 by lazy { TestHost.makePdf(3) }

    /** Serves [body] at /doc.pdf on a free loopback port, and 404 elsewhere. */
    private fun <T> served(body: ByteArray, block: (String) -> T): T {
        // Port 0 lets the system pick a free port, which is read back from server.address below.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val ok = ex.requestURI.path == "/doc.pdf"
            // A length of -1 sends the 404 with no body, which is the HttpServer way of saying
            // there is no response body.
            ex.sendResponseHeaders(if (ok) 200 else 404, if (ok) body.size.toLong() else -1)
            if (ok) ex.responseBody.write(body)
            ex.close()
        }
        server.start()
        // The server is stopped in finally, so a failed assertion in block still frees the port.
        try { return block("http://127.0.0.1:${server.address.port}") } finally { server.stop(0) }
    }

    @Test
    fun httpUrlIsDownloadedOpenedAndReported() = served(pdf3.readBytes()) { base ->
        val host = TestHost()
        val ready = host.open("$base/doc.pdf")
        // Width and height are TestHost's default 1080 x 1920 view size, reported as Doubles.
        assertEquals(mapOf("totalPages" to 3, "width" to 1080.0, "height" to 1920.0), ready)
        assertEquals(listOf(0, 1, 2), host.view.pageEntries.map { it.canvasView.pageIndex })
        // 1080 * 792 / 612 in integer arithmetic is 1397, the bitmap height of a letter page at
        // the view's width.
        assertEquals(1080 * 792 / 612, host.view.pageEntries[0].bmpHeight)
    }

    @Test
    fun plainPathsAndFileUrisOpenTheFileItself() {
        for (url in listOf(pdf3.path, pdf3.toURI().toString())) {
            assertEquals(url, 3, TestHost().open(url)["totalPages"])
        }
    }

    @Test
    fun unreadableUrlsLogTheErrorAndFireNothing() = served(pdf3.readBytes()) { base ->
        val notPdf = java.io.File(pdf3.parentFile, "not-a-pdf.txt").apply { writeText("hello") }
        fun loadErrors() = ShadowLog.getLogsForTag("ExpoPdfReader").count { it.type == Log.ERROR && it.msg == "Load error" }
        for (url in listOf("/no/such/file.pdf", "$base/missing.pdf", notPdf.path)) {
            val host = TestHost()
            // ShadowLog keeps earlier logs, so the count before each load is the baseline and
            // exactly one new error is expected.
            val before = loadErrors()
            host.prop("url", url)
            assertTrue(url, host.runUntil { loadErrors() == before + 1 })
            host.settle()
            // Besides the error log, no event of any kind may be fired for an unreadable url.
            assertEquals(url, emptyList<Any>(), host.events)
        }
    }
}
