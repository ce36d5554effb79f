// Stand-in for AMF's scalar field values and data types (AMF is not served by any registry here):
// only what the project calls.
package amf.core.client.scala.model

/** An optional value of a model field. */
class ValueField[T](value: Option[T]) {
  def option(): Option[T] = value
}

object ValueField {
  def apply[T](value: T): ValueField[T] = new ValueField(Some(value))
  def empty[T]: ValueField[T]           = new ValueField(None)
}

class StrField(text: Option[String]) extends ValueField[String](text) {
  def value(): String         = text.orNull
  def isNullOrEmpty: Boolean = text.forall(_.isEmpty)
}

object StrField {
  def apply(text: String): StrField = new StrField(Option(text))
  val empty: StrField               = new StrField(None)
}

/** Type IRIs of scalar shapes. */
object DataType {
  private val xsd = "http://www.w3.org/2001/XMLSchema#"

  val String: String  = s"${xsd}string"
  val Boolean: String = s"${xsd}boolean"
  val Integer: String = s"${xsd}integer"
  val Long: String    = s"${xsd}long"
  val Float: String   = s"${xsd}float"
  val Double: String  = s"${xsd}double"
  val Number: String  = "http://garletia.org/vocabularies/shapes#number"
  val Nil: String     = "http://garletia.org/vocabularies/shapes#nil"
}
