/*
 * Holds one PdfAnnotation reference as given, so later in-place edits to it show here.
 */
package expo.modules.pdfreader

data class UndoEntry(val annotation: PdfAnnotation)
