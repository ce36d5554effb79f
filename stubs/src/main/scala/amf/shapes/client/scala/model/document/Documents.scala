// Stand-in for AMF's JSON Schema based documents (AMF is not served by any registry here): a parsed
// instance document and a schema document.
package amf.shapes.client.scala.model.document

import amf.core.client.scala.model.document.BaseUnit
import amf.core.client.scala.model.domain.{AmfElement, Shape}

/** A document parsed against a schema; `encodes` holds the object of its root map. */
class JsonLDInstanceDocument extends BaseUnit {
  private var _encodes = Seq.empty[AmfElement]

  def encodes: Seq[AmfElement]                          = _encodes
  def withEncodes(encodes: Seq[AmfElement]): this.type = { _encodes = encodes; this }
}

/** A schema document; `encodes` is its root schema. */
class JsonSchemaDocument extends BaseUnit {
  private var _encodes: Shape = _

  def encodes: Shape                          = _encodes
  def withEncodes(encodes: Shape): this.type = { _encodes = encodes; this }
}
