// Stand-in for AMF's shape metamodel fields (AMF is not served by any registry here): where a
// shape's semantics and their type mapping sit.
package amf.shapes.internal.domain.metamodel

import amf.core.internal.parser.domain.Field

object AnyShapeModel {
  val Semantics: Field = Field("semantics")
}

object SemanticContextModel {
  val TypeMapping: Field = Field("typeMapping")
}
