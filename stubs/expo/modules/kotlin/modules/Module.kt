/*
 * Stand-in for Expo's module runtime (expo-modules-core): a module describes itself with
 * ModuleDefinition { Name(…); View(type) { Events(…); Prop(…); AsyncFunction(…) } }, and the host
 * uses that definition to create the view, apply props by name, call functions by name and receive
 * the declared events, doing the work that React Native and Expo's runtime do in an app.
 */
package expo.modules.kotlin.modules

import android.content.Context
import android.view.View
import expo.modules.kotlin.AppContext
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

abstract class Module {
    abstract fun definition(): ModuleDefinitionData
}

fun ModuleDefinition(body: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder().apply(body).let { ModuleDefinitionData(it.name, it.view) }

class ModuleDefinitionData(val name: String, val view: ViewDefinition?)

class ModuleDefinitionBuilder {
    internal var name = ""
    internal var view: ViewDefinition? = null

    fun Name(name: String) { this.name = name }

    fun View(viewType: KType, body: ViewDefinitionBuilder.() -> Unit) {
        view = ViewDefinitionBuilder().apply(body).let { ViewDefinition(viewType, it.events, it.props, it.functions) }
    }
}

class ViewDefinitionBuilder {
    internal val events = mutableSetOf<String>()
    @PublishedApi internal val props = mutableMapOf<String, Pair<KType, (View, Any?) -> Unit>>()
    internal val functions = mutableMapOf<String, Pair<List<KType>, (Array<Any?>) -> Unit>>()

    fun Events(vararg names: String) { events += names }

    /** A prop whose JS value is converted to [P], the type the setter declares. */
    @Suppress("UNCHECKED_CAST")
    inline fun <reified V : View, reified P> Prop(name: String, noinline setter: (V, P) -> Unit) {
        props[name] = typeOf<P>() to { view, value -> setter(view as V, value as P) }
    }

    /** A function whose arguments are checked and converted against [argTypes] before [body] runs. */
    fun AsyncFunction(name: String, argTypes: List<KType>, body: (Array<Any?>) -> Unit) {
        functions[name] = argTypes to body
    }
}

/** The host's side of a module's view: what React Native and Expo's runtime do with it. */
class ViewDefinition(
    private val viewType: KType,
    val events: Set<String>,
    private val props: Map<String, Pair<KType, (View, Any?) -> Unit>>,
    private val functions: Map<String, Pair<List<KType>, (Array<Any?>) -> Unit>>,
) {
    fun createView(context: Context, appContext: AppContext): View {
        val cls = (viewType.classifier as KClass<*>).java
        val view = cls.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, appContext) as View
        appContext.declaredEvents[view] = events
        return view
    }

    /** Applies a prop by name, as React Native does when the JS side renders with it. */
    fun setProp(view: View, name: String, value: Any?) {
        val (type, setter) = props[name] ?: throw IllegalArgumentException("Unknown prop '$name'")
        setter(view, fromJs(value, type, "Prop '$name'"))
    }

    /** Calls a function by name with JS-like arguments; the view argument is the view itself. */
    fun callFunction(name: String, vararg args: Any?) {
        val (types, body) = functions[name] ?: throw IllegalArgumentException("Unknown function '$name'")
        require(args.size == types.size) { "Function '$name' takes ${types.size} arguments, got ${args.size}" }
        body(Array(args.size) { fromJs(args[it], types[it], "Argument $it of '$name'") })
    }

    /** JS gives numbers as Double, strings, booleans, arrays as lists and objects as maps. */
    private fun fromJs(value: Any?, type: KType, what: String): Any? {
        if (value == null) {
            require(type.isMarkedNullable) { "$what can't be null" }
            return null
        }
        val cls = type.classifier as KClass<*>
        return when (cls) {
            Int::class -> (value as? Number ?: fail(what, value, cls)).toInt()
            Float::class -> (value as? Number ?: fail(what, value, cls)).toFloat()
            Double::class -> (value as? Number ?: fail(what, value, cls)).toDouble()
            else -> if (cls.javaObjectType.isInstance(value)) value else fail(what, value, cls)
        }
    }

    private fun fail(what: String, value: Any, cls: KClass<*>): Nothing =
        throw IllegalArgumentException("$what expects ${cls.java.simpleName}, got ${value::class.java.simpleName}")
}
