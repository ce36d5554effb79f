// Stand-in for AMF's domain model (AMF is not served by any registry here): elements, objects and
// the shape every schema extends, with `withX` setters to build them.
package amf.core.client.scala.model.domain

import amf.core.client.scala.model.StrField
import amf.core.internal.parser.domain.{Annotations, Fields}
import amf.shapes.internal.domain.metamodel.{AnyShapeModel, SemanticContextModel}

trait AmfElement {
  def annotations: Annotations
}

class AmfScalar(val value: Any, val annotations: Annotations = Annotations()) extends AmfElement {
  override def toString: String = value.toString
}

class AmfArray(val values: Seq[AmfElement], val annotations: Annotations = Annotations()) extends AmfElement

abstract class AmfObject extends AmfElement {
  val fields: Fields            = new Fields
  val annotations: Annotations = Annotations()

  private var _id = ""
  def id: String  = _id
  def withId(id: String): this.type = {
    _id = id
    this
  }
}

/** An enum value of a shape. */
class ScalarNode(text: String, val annotations: Annotations = Annotations()) extends AmfElement {
  val value: StrField = StrField(text)
}

/**
 * AMF's shapes keep name, and, or, xone and their other attributes in their fields. This stub
 * keeps them in private variables, so its fields hold only what withSemantics puts there.
 */
abstract class Shape extends AmfObject {
  private var _name        = StrField.empty
  private var _description = StrField.empty
  private var _and         = Seq.empty[Shape]
  private var _or          = Seq.empty[Shape]
  private var _xone        = Seq.empty[Shape]
  private var _values      = Seq.empty[AmfElement]
  private var _if: Shape   = _
  private var _then: Shape = _
  private var _else: Shape = _

  def name: StrField         = _name
  def description: StrField  = _description
  def and: Seq[Shape]        = _and
  def or: Seq[Shape]         = _or
  def xone: Seq[Shape]       = _xone
  def values: Seq[AmfElement] = _values
  def ifShape: Shape         = _if
  def thenShape: Shape       = _then
  def elseShape: Shape       = _else

  def withName(name: String): this.type               = { _name = StrField(name); this }
  def withDescription(description: String): this.type = { _description = StrField(description); this }
  def withAnd(shapes: Shape*): this.type              = { _and = shapes; this }
  def withOr(shapes: Shape*): this.type               = { _or = shapes; this }
  def withXone(shapes: Shape*): this.type             = { _xone = shapes; this }
  def withValues(values: String*): this.type          = { _values = values.map(new ScalarNode(_)); this }
  def withIf(shape: Shape): this.type                 = { _if = shape; this }
  def withThen(shape: Shape): this.type               = { _then = shape; this }
  def withElse(shape: Shape): this.type               = { _else = shape; this }

  /** Semantics sit in the fields as an object whose type mapping is an array of IRI scalars. */
  def withSemantics(typeIris: String*): this.type = {
    val context = new AmfObject {}
    context.fields.set(SemanticContextModel.TypeMapping, new AmfArray(typeIris.map(new AmfScalar(_))))
    fields.set(AnyShapeModel.Semantics, context)
    this
  }
}
