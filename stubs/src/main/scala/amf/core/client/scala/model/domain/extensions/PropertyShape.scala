// Stand-in for AMF's property shape (AMF is not served by any registry here): a declared or pattern
// property of an object schema.
package amf.core.client.scala.model.domain.extensions

import amf.core.client.scala.model.{StrField, ValueField}
import amf.core.client.scala.model.domain.Shape

class PropertyShape extends Shape {
  private var _range: Shape  = _
  private var _patternName   = StrField.empty
  private var _minCount      = ValueField.empty[Int]

  def range: Shape                 = _range
  def patternName: StrField        = _patternName
  def minCount: ValueField[Int]    = _minCount

  def withRange(range: Shape): this.type         = { _range = range; this }
  def withPatternName(pattern: String): this.type = { _patternName = StrField(pattern); this }
  def withMinCount(count: Int): this.type        = { _minCount = ValueField(count); this }
}
