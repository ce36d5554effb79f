// Stand-in for AMF's JSON Schema shapes (AMF is not served by any registry here): object, array and
// scalar schemas with the constraints the project reads.
package amf.shapes.client.scala.model.domain

import amf.core.client.scala.model.{StrField, ValueField}
import amf.core.client.scala.model.domain.Shape
import amf.core.client.scala.model.domain.extensions.PropertyShape

/**
 * AMF's shapes keep properties, items and constraints in their fields. These stub shapes keep them
 * in private variables and never add them to fields.
 */
class NodeShape extends Shape {
  private var _properties                  = Seq.empty[PropertyShape]
  private var _additionalProperties: Shape = _

  def properties: Seq[PropertyShape]     = _properties
  def additionalPropertiesSchema: Shape = _additionalProperties

  def withProperties(properties: PropertyShape*): this.type       = { _properties = properties; this }
  def withAdditionalPropertiesSchema(schema: Shape): this.type = { _additionalProperties = schema; this }
}

class ArrayShape extends Shape {
  private var _items: Shape = _
  private var _minItems     = ValueField.empty[Int]
  private var _maxItems     = ValueField.empty[Int]
  private var _uniqueItems  = ValueField.empty[Boolean]

  def items: Shape                     = _items
  def minItems: ValueField[Int]        = _minItems
  def maxItems: ValueField[Int]        = _maxItems
  def uniqueItems: ValueField[Boolean] = _uniqueItems

  def withItems(items: Shape): this.type           = { _items = items; this }
  def withMinItems(count: Int): this.type          = { _minItems = ValueField(count); this }
  def withMaxItems(count: Int): this.type          = { _maxItems = ValueField(count); this }
  def withUniqueItems(unique: Boolean): this.type = { _uniqueItems = ValueField(unique); this }
}

class ScalarShape extends Shape {
  private var _dataType  = StrField.empty
  private var _minimum   = ValueField.empty[Double]
  private var _maximum   = ValueField.empty[Double]
  private var _minLength = ValueField.empty[Int]
  private var _maxLength = ValueField.empty[Int]
  private var _pattern   = StrField.empty
  private var _format    = StrField.empty

  def dataType: StrField          = _dataType
  def minimum: ValueField[Double] = _minimum
  def maximum: ValueField[Double] = _maximum
  def minLength: ValueField[Int]  = _minLength
  def maxLength: ValueField[Int]  = _maxLength
  def pattern: StrField           = _pattern
  def format: StrField            = _format

  def withDataType(dataType: String): this.type = { _dataType = StrField(dataType); this }
  def withMinimum(value: Double): this.type     = { _minimum = ValueField(value); this }
  def withMaximum(value: Double): this.type     = { _maximum = ValueField(value); this }
  def withMinLength(value: Int): this.type      = { _minLength = ValueField(value); this }
  def withMaxLength(value: Int): this.type      = { _maxLength = ValueField(value); this }
  def withPattern(pattern: String): this.type   = { _pattern = StrField(pattern); this }
  def withFormat(format: String): this.type     = { _format = StrField(format); this }
}
