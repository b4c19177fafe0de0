/*
 * Replaces the view's annotation list with the given maps; a null list leaves the existing
 * annotations in place.
 */
package expo.modules.pdfreader

object ExpoPdfReaderSetAnnotations : Function2<ExpoPdfReaderView, List<Map<String, Any?>>?, Unit> {
  override fun invoke(view: ExpoPdfReaderView, annotations: List<Map<String, Any?>>?) {
    if (annotations != null) view.setAnnotations(annotations)
  }
}
