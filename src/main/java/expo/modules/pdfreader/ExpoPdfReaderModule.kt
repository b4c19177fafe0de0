/*
 * The module an Expo app loads: it registers ExpoPdfReaderView with its events, its props (each
 * applied through its ExpoPdfReaderSet* object) and its functions.
 */
package expo.modules.pdfreader

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlin.reflect.typeOf

class ExpoPdfReaderModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ExpoPdfReader")

    // The host builds the view through its (Context, AppContext) constructor, so that constructor
    // signature must stay.
    View(ExpoPdfReaderViewType()) {
      // Only events named here reach the host; the view's other dispatched names are dropped, so
      // each new event needs adding.
      Events("onReady", "onPageChange", "onAnnotationChange", "onUndoRedoStateChange", "onNotePress", "onTextPress")

      // Each JS value is converted to the type the setter declares before it runs; null is
      // accepted only for a nullable type.
      Prop("url", ExpoPdfReaderSetUrl)
      Prop("displayMode", ExpoPdfReaderSetDisplayMode)
      Prop("initialPage", ExpoPdfReaderSetInitialPage)
      Prop("minZoom", ExpoPdfReaderSetMinZoom)
      Prop("maxZoom", ExpoPdfReaderSetMaxZoom)
      Prop("tool", ExpoPdfReaderSetTool)
      Prop("strokeColor", ExpoPdfReaderSetStrokeColor)
      Prop("strokeWidth", ExpoPdfReaderSetStrokeWidth)
      Prop("textContent", ExpoPdfReaderSetTextContent)
      Prop("textColor", ExpoPdfReaderSetTextColor)
      Prop("textFontSize", ExpoPdfReaderSetTextFontSize)
      Prop("textBold", ExpoPdfReaderSetTextBold)
      Prop("textItalic", ExpoPdfReaderSetTextItalic)
      Prop("noteColor", ExpoPdfReaderSetNoteColor)
      Prop("annotations", ExpoPdfReaderSetAnnotations)

      // The first argument is the view itself; a call must pass exactly one value per listed type.
      AsyncFunction("undo", listOf(UndoViewArgType()), UndoFunction)
      // A non-view first argument fails type conversion before the body casts it.
      AsyncFunction("redo", listOf(typeOf<ExpoPdfReaderView>())) { args -> (args[0] as ExpoPdfReaderView).redo() }
      AsyncFunction("updateText", listOf(UpdateTextViewArgType(), UpdateTextFirstIntType(), UpdateTextSecondIntType(), UpdateTextTextType()), UpdateTextFunction)
      AsyncFunction("updateNote", listOf(UpdateNoteViewArgType(), UpdateNoteFirstIntType(), UpdateNoteSecondIntType(), UpdateNoteTextType()), UpdateNoteFunction)
    }
  }
}
