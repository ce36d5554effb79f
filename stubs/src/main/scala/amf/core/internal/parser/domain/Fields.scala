// Stand-in for AMF's model fields and annotations (AMF is not served by any registry here): a field
// is named by its key, and annotations tie an element to the YAML part and the schema it came from.
package amf.core.internal.parser.domain

import amf.core.client.scala.model.domain.{AmfElement, Shape}
import org.garletia.common.client.lexical.ASTElement

import scala.collection.mutable

case class ValueType(name: String)

case class ModelDoc(displayName: String)

case class Field(value: ValueType, doc: ModelDoc)

object Field {
  def apply(name: String): Field = Field(ValueType(name), ModelDoc(name))
}

case class Value(value: AmfElement, annotations: Annotations)

case class FieldEntry(field: Field, value: Value)

/** An object's fields, in the order they were set. */
class Fields {
  private val entries = mutable.LinkedHashMap.empty[Field, FieldEntry]

  def entry(field: Field): Option[FieldEntry] = entries.get(field)

  def fields(): Iterable[FieldEntry] = entries.values

  def set(field: Field, value: AmfElement, annotations: Annotations = Annotations()): this.type = {
    entries.put(field, FieldEntry(field, Value(value, annotations)))
    this
  }
}

trait Annotation

/** The YAML part an element was parsed from. */
case class SourceAST(ast: ASTElement) extends Annotation

/** The schema the parser matched an element against. */
case class SourceSchemaDef(definition: Shape) extends Annotation

class Annotations {
  private var items: List[Annotation] = Nil

  def +=(annotation: Annotation): this.type = {
    items = items :+ annotation
    this
  }

  def find[T <: Annotation](kind: Class[T]): Option[T] = items.collectFirst { case a if kind.isInstance(a) => kind.cast(a) }
}

object Annotations {
  def apply(items: Annotation*): Annotations = items.foldLeft(new Annotations)(_ += _)
}
