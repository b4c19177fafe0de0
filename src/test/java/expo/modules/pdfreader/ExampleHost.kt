/*
 * The example: an app's screen that shows the module's view and drives it, run under Robolectric
 * (README). Props come from -D<prop>=<value> (numbers, true/false, JSON for annotations, else
 * text) and are applied before loading; initialPage is applied after onReady. Then -Dgestures
 * (JSON: ["drag",x0,y0,x1,y1], ["tap",x,y], ["press",x0,y0,x1,y1], ["pinch",cx,cy,from,to]) and
 * -Dcalls (JSON: ["updateText",page,index,"text"], ["undo"], …) run in order. Every event is
 * printed as a line; -Dout=file.png saves the view.
 */
package expo.modules.pdfreader

import android.util.Log
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    private val props = listOf("displayMode", "minZoom", "maxZoom", "tool", "strokeColor", "strokeWidth", "textContent",
        "textColor", "textFontSize", "textBold", "textItalic", "noteColor", "annotations", "url")

    @Test
    fun run() {
        val host = TestHost()
        host.appContext.eventListener = { _, name, payload -> host.events += name to payload; println("$name $payload") }
        props.forEach { name -> System.getProperty(name)?.let { host.prop(name, jsValue(it)) } }
        fun errors() = ShadowLog.getLogsForTag("ExpoPdfReader").filter { it.type == Log.ERROR }
        host.awaitReady { errors().isNotEmpty() }
        check(host.last("onReady") != null) { "The document did not load: " + errors().joinToString { "${it.msg}: ${it.throwable}" } }
        host.settle()
        System.getProperty("initialPage")?.let { host.prop("initialPage", jsValue(it)); host.settle() }
        jsValue(System.getProperty("gestures") ?: "[]").let { it as List<*> }.forEach { g ->
            val a = (g as List<*>).drop(1).map { (it as Number).toFloat() }
            when (g[0]) {
                "drag" -> host.drag(a[0], a[1], a[2], a[3])
                "tap" -> host.tap(a[0], a[1])
                "press" -> host.longPressDrag(a[0], a[1], a[2], a[3])
                "pinch" -> host.pinch(a[0], a[1], a[2], a[3])
            }
            host.settle()
        }
        jsValue(System.getProperty("calls") ?: "[]").let { it as List<*> }.forEach { c ->
            val call = c as List<*>
            host.call(call[0] as String, *call.drop(1).toTypedArray())
            host.settle()
        }
        System.getProperty("out")?.let { host.savePng(File(it)); println("saved ${File(it).absolutePath}") }
    }

    /** A command-line value as JS would give it. */
    private fun jsValue(text: String): Any? = when {
        text == "true" || text == "false" -> text.toBoolean()
        text.toDoubleOrNull() != null -> text.toDouble()
        text.startsWith("[") -> fromJson(JSONArray(text))
        text.startsWith("{") -> fromJson(JSONObject(text))
        else -> text
    }

    private fun fromJson(v: Any?): Any? = when (v) {
        is JSONArray -> (0 until v.length()).map { fromJson(v.get(it)) }
        is JSONObject -> v.keys().asSequence().associateWith { fromJson(v.get(it)) }
        is Number -> v.toDouble()
        JSONObject.NULL -> null
        else -> v
    }
}
