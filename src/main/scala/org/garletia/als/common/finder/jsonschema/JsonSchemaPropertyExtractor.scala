/*
 * Builds a typed tree of property values from an AMF schema shape, optionally filled in with
 * values read from a document object. The two public entry points call extractPropertiesFromShape.
 * It handles a NodeShape root by walking its named properties plus document keys that match a
 * dynamic property schema, and any other root by listing its union variants under "_union". Each
 * property becomes a PropertyValue through extractPropertyValueFromShape, which recurses into
 * unions and nested objects while the depth budget lasts. When a context is given,
 * AdditionalPropertyRegistry supplies extra key/value data per shape, merged with the data found
 * for the enclosing property.
 */
package org.garletia.als.common.finder.jsonschema

import amf.core.client.scala.model.{DataType, StrField}
import amf.core.client.scala.model.domain._
import amf.shapes.client.scala.model.domain._
import amf.shapes.client.scala.model.domain.jsonldinstance.JsonLDObject
import org.garletia.amfintegration.AmfImplicits.{AmfAnnotationsImp, ShapeImp}
import org.yaml.model.{YMap, YScalar}

/** JSON Schema property extractor.
  *
  * Properties are typed and grouped by nature:
  * - scalar: leaf values (string, number, boolean, null)
  * - object: nested objects with recursive properties
  * - array: arrays with item kind information
  * - union: anyOf/oneOf/allOf choices
  * - connection: references to a declaration
  */
object JsonSchemaPropertyExtractor {

  /**
   * Flat string-to-string extension data attached to a value; it is built only by
   * AdditionalPropertyRegistry or by merging.
   */
  private type AdditionalProperties = Map[String, String]
  type Properties = Map[String, PropertyValue]

  trait HasAdditionalProperties {
    def additionalProperties: Option[AdditionalProperties]
  }

  /**
   * Sealed so every consumer can match exhaustively on the five wrappers below.
   */
  sealed trait PropertyValue extends HasAdditionalProperties

  object PropertyValue {
    /**
     * Each wrapper forwards additionalProperties to its payload, so callers can read that data
     * without matching on the case.
     */
    case class Scalar(value: ScalarPropertyValue) extends PropertyValue {
      override def additionalProperties: Option[AdditionalProperties] = value.additionalProperties
    }
    case class Object(value: ObjectPropertyValue) extends PropertyValue {
      override def additionalProperties: Option[AdditionalProperties] = value.additionalProperties
    }
    case class Array(value: ArrayPropertyValue) extends PropertyValue {
      override def additionalProperties: Option[AdditionalProperties] = value.additionalProperties
    }
    case class Union(value: UnionPropertyValue) extends PropertyValue {
      override def additionalProperties: Option[AdditionalProperties] = value.additionalProperties
    }
    case class Connection(value: ConnectionPropertyValue) extends PropertyValue {
      override def additionalProperties: Option[AdditionalProperties] = value.additionalProperties
    }
  }

  /** Scalar value (string, number, boolean, null) */
  case class ScalarPropertyValue(
      kind: String = "scalar",
      scalarType: String,
      value: Option[String] = None,
      additionalProperties: Option[AdditionalProperties] = None
  ) extends HasAdditionalProperties

  /** Nested object with its own properties */
  case class ObjectPropertyValue(
      kind: String = "object",
      value: Properties = Map.empty,
      additionalProperties: Option[AdditionalProperties] = None
  ) extends HasAdditionalProperties

  /** Array with item kind information */
  case class ArrayPropertyValue(
      kind: String = "array",
      itemKind: String,
      value: Seq[PropertyValue] = Nil,
      additionalProperties: Option[AdditionalProperties] = None
  ) extends HasAdditionalProperties

  /** Union type (anyOf, oneOf, allOf) */
  case class UnionPropertyValue(
      kind: String = "union",
      unionType: String,
      value: Seq[PropertyValue] = Nil,
      additionalProperties: Option[AdditionalProperties] = None
  ) extends HasAdditionalProperties

  /** Connection/edge to a declaration */
  case class ConnectionPropertyValue(
      kind: String = "connection",
      declarationType: String,
      value: String,
      additionalProperties: Option[AdditionalProperties] = None
  ) extends HasAdditionalProperties

  /**
   * Every AMF numeric data type in this list is reported as the single JSON type "number".
   */
  private val numberDataTypes: Seq[String] =
    Seq(DataType.Number, DataType.Long, DataType.Float, DataType.Double, DataType.Integer)

  /** Extract properties from an object that has a schema.
    * This merges schema shape properties with whatever properties exist in the document.
    *
    * @param shape The shape that defines the object's schema
    * @param obj The document object holding the property values
    * @param maxDepth Maximum recursion depth (None = unlimited)
    * @param context Optional additional property context for extensions
    */
  def extractProperties(
      shape: Shape,
      obj: AmfObject,
      maxDepth: Option[Int] = None,
      context: Option[AdditionalPropertyContext] = None
  ): Option[Properties] =
    // The filter turns an empty result map into None, so callers never receive Some(Map.empty).
    Some(extractPropertiesFromShape(shape, Some(obj), maxDepth, context))
      .filter(_.nonEmpty)

  /** Convenience method: extract properties from the schema alone, without a document object.
    *
    * @param shape The shape to extract properties from
    * @param maxDepth Maximum recursion depth (None = unlimited)
    * @param context Optional additional property context for extensions
    */
  def extractPropertiesFromSchemaOnly(
      shape: Shape,
      maxDepth: Option[Int] = None,
      context: Option[AdditionalPropertyContext] = None
  ): Option[Properties] =
    // With no document object, every scalar value is None and no dynamic properties appear; only
    // schema-declared names and root union variants are produced.
    Some(extractPropertiesFromShape(shape, None, maxDepth, context)).filter(_.nonEmpty)

  /** Core extraction logic */
  private def extractPropertiesFromShape(
      shape: Shape,
      obj: Option[AmfObject],
      maxDepth: Option[Int] = None,
      context: Option[AdditionalPropertyContext] = None
  ): Properties =
    // The root level does not use up depth: maxDepth is passed unchanged here and only decremented
    // inside extractPropertyValueFromShape.
    shape match {
      case nodeShape: NodeShape =>
        // Extract defined schema properties with recursion
        val schemaProps = JsonSchemaUtils
          .getValidProperties(nodeShape)
          .flatMap { propShape =>
            // Properties without a name are dropped, because the Option from name.option() is
            // flattened away.
            propShape.name.option().map { name =>
              val nestedObj                = obj.flatMap(o => getNestedObjectFromDocument(o, name))
              // Registry data is looked up on the property shape itself; data for its range shape
              // is looked up later and merged on top.
              val propAdditionalProperties = context.map(ctx => AdditionalPropertyRegistry.extract(ctx.copy(element = propShape))).getOrElse(Map.empty)
              // The value is read from the current document object, while nestedObj above is what
              // child properties of this property will read from.
              val currentValue             = obj.flatMap(o => getPropertyValueFromObject(o, name))
              name -> extractPropertyValueFromShape(
                propShape.range,
                currentValue,
                if (propAdditionalProperties.isEmpty) None else Some(propAdditionalProperties),
                maxDepth,
                nestedObj,
                context
              )
            }
          }
          .toMap

        // Extract dynamic properties (from patternProperties)
        val dynamicProps = obj
          .map(o => extractDynamicProperties(nodeShape, o, maxDepth, context))
          .getOrElse(Map.empty)

        // The two maps never share keys, because extractDynamicProperties removes every schema
        // property name before building its map.
        schemaProps ++ dynamicProps

      // A non-object root yields either one "_union" entry or an empty map, which the public
      // methods turn into None.
      case _ =>
        // Handle union types at root level
        if (shape.mergedAndOrXone.nonEmpty) {
          val unionType = getUnionType(shape)
          // Variants are narrowed against the document object only when one is given; without it
          // all merged variants are kept.
          val filteredVariants = obj
            .map(o => JsonSchemaUtils.filterValidVariants(shape.mergedAndOrXone, o))
            .getOrElse(shape.mergedAndOrXone)
          // Variants get no current value, no base data and no nested object, so they describe
          // only the schema side.
          val variants = filteredVariants.map(s =>
            extractPropertyValueFromShape(s, None, None, maxDepth, None, context)
          )
          Map("_union" -> PropertyValue.Union(UnionPropertyValue(unionType = unionType, value = variants)))
        } else {
          Map.empty
        }
    }

  /** Determine union type from shape */
  def getUnionType(shape: Shape): String =
    // Checks run in the order or, xone, and, so a shape carrying both or and and reports "anyOf".
    // The final branch also returns "anyOf" when none of the three lists is set.
    if (shape.or.nonEmpty) "anyOf"
    else if (shape.xone.nonEmpty) "oneOf"
    else if (shape.and.nonEmpty) "allOf"
    else "anyOf" // fallback

  /** Get the scalar value of a property from a document object */
  private def getPropertyValueFromObject(obj: AmfObject, propertyName: String): Option[String] =
    obj match {
      // JSON-LD objects are searched by field name, and only AmfScalar values produce a string;
      // nested objects give None here.
      case jsonObj: JsonLDObject =>
        JsonPointerNavigator.findFieldByName(jsonObj, propertyName).flatMap(fe => extractValueFromAmfElement(fe.value.value))
      case _ =>
        // Other objects fall back to the YAML map behind their annotations. Only an entry whose
        // key text equals the name and whose value is a scalar yields text.
        obj.annotations.astElement.flatMap {
          case map: YMap =>
            map.entries
              .find(_.key.asScalar.exists(_.text == propertyName))
              .flatMap(_.value.asScalar)
              .flatMap(scalar => extractValueFromYScalar(scalar))
          case _ => None
        }
    }

  private def extractValueFromAmfElement(value: AmfElement): Option[String] =
    value match {
      // Non-string scalars are stringified, so a Boolean true becomes "true".
      case scalar: AmfScalar => Some(scalar.value.toString)
      case _                 => None
    }

  private def extractValueFromYScalar(scalar: YScalar): Option[String] =
    // Returns the scalar's raw source text, so YAML 42 and "42" both give "42".
    Some(scalar.text)

  /** Get nested object from document for a given property name */
  private def getNestedObjectFromDocument(obj: AmfObject, propertyName: String): Option[AmfObject] =
    obj match {
      case jsonObj: JsonLDObject =>
        JsonPointerNavigator.findFieldByName(jsonObj, propertyName).flatMap { fe =>
          fe.value.value match {
            case nested: AmfObject => Some(nested)
            case _                 => None
          }
        }
      // For non-JSON-LD objects, the match is against the name of the field's value, not against a
      // document key.
      case _ =>
        obj.fields
          .fields()
          .find(_.field.value.name == propertyName)
          .flatMap { fe =>
            fe.value.value match {
              case nested: AmfObject => Some(nested)
              case _                 => None
            }
          }
    }

  /** Extract properties from document that don't match schema properties (patternProperties) */
  private def extractDynamicProperties(
      nodeShape: NodeShape,
      obj: AmfObject,
      maxDepth: Option[Int],
      context: Option[AdditionalPropertyContext]
  ): Properties = {
    // Example: document keys {a, b, x} and schema names {a, b} leave {x}. The key x is kept only
    // if findDynamicPropertySchema finds a schema for it.
    val documentKeys        = JsonSchemaUtils.extractSiblingKeys(obj)
    val schemaPropertyNames =
      JsonSchemaUtils.getValidProperties(nodeShape).flatMap(_.name.option()).toSet
    val dynamicKeys = documentKeys -- schemaPropertyNames

    dynamicKeys.flatMap { key =>
      JsonSchemaUtils.findDynamicPropertySchema(nodeShape, key).map { schema =>
        val nestedObj = getNestedObjectFromDocument(obj, key)
        // Dynamic keys get no registry lookup for the property itself; only the matched schema's
        // own type branch can add data.
        key -> extractPropertyValueFromShape(
          schema,
          getPropertyValueFromObject(obj, key),
          None,
          maxDepth,
          nestedObj,
          context
        )
      }
    }.toMap
  }

  /** Extract property value with recursion support */
  private def extractPropertyValueFromShape(
      shape: Shape,
      currentValue: Option[String],
      baseAdditionalProperties: Option[AdditionalProperties] = None,
      maxDepth: Option[Int] = None,
      nestedObj: Option[AmfObject] = None,
      context: Option[AdditionalPropertyContext] = None
  ): PropertyValue = {
    // Check recursion depth
    val shouldRecurse = maxDepth.forall(_ > 0)
    // Example: with maxDepth Some(1), this call recurses and children get Some(0). At Some(0),
    // unions get no variants and objects get an empty value map. None never runs out.
    val nextDepth     = maxDepth.map(_ - 1)

    // Handle union types (anyOf, oneOf, allOf)
    if (shape.mergedAndOrXone.nonEmpty) {
      // The union check comes before the type match, so any shape with merged and/or/xone members
      // becomes a Union regardless of its own class.
      val unionType = getUnionType(shape)
      val variants  = if (shouldRecurse) {
        // Each variant receives the same current value but no nested object or base data, so
        // nested objects inside variants have no document values.
        shape.mergedAndOrXone.map { variantShape =>
          extractPropertyValueFromShape(
            variantShape,
            currentValue,
            None,
            nextDepth,
            None,
            context
          )
        }
      } else {
        // When the depth budget is used up, the union keeps its type but lists no variants.
        Seq.empty
      }
      // No registry lookup is done for the union shape itself; only the caller's base data is
      // attached.
      PropertyValue.Union(
        UnionPropertyValue(
          unionType = unionType,
          value = variants,
          additionalProperties = baseAdditionalProperties
        )
      )
    } else {
      // Regular non-union types
      shape match {
        case scalarShape: ScalarShape =>
          val scalarType       = getScalarType(scalarShape.dataType)
          // The registry data for the scalar shape is merged after the base data, so on a
          // duplicate key the shape's entry wins.
          val extractedContext = context.map(ctx => AdditionalPropertyRegistry.extract(ctx.copy(element = scalarShape))).getOrElse(Map.empty)
          PropertyValue.Scalar(
            ScalarPropertyValue(
              `scalarType` = scalarType,
              value = currentValue,
              additionalProperties = mergeAdditionalProperties(baseAdditionalProperties, Some(extractedContext).filter(_.nonEmpty))
            )
          )

        case arrayShape: ArrayShape =>
          // Only the kind of the item shape is recorded; items are never extracted, and value is
          // always Nil.
          val itemKind = getItemKind(arrayShape.items)
          val extractedContext = context.map(ctx => AdditionalPropertyRegistry.extract(ctx.copy(element = arrayShape))).getOrElse(Map.empty)
          PropertyValue.Array(
            ArrayPropertyValue(
              `itemKind` = itemKind,
              value = Nil,
              additionalProperties = mergeAdditionalProperties(baseAdditionalProperties, Some(extractedContext).filter(_.nonEmpty))
            )
          )

        case nodeShape: NodeShape =>
          // Recursively extract nested properties
          val nestedProps = if (shouldRecurse) {
            // Same steps as the root NodeShape branch, but each child uses nextDepth and reads
            // from the nested document object.
            val schemaProps = JsonSchemaUtils
              .getValidProperties(nodeShape)
              .flatMap { ps =>
                ps.name.option().map { name =>
                  val innerNestedObj = nestedObj.flatMap(o => getNestedObjectFromDocument(o, name))
                  // This stays None when no nested document object was found, so deeper scalars
                  // carry no value.
                  val nestedValue    = nestedObj.flatMap(o => getPropertyValueFromObject(o, name))
                  val propAdditionalProperties =
                    context.map(ctx => AdditionalPropertyRegistry.extract(ctx.copy(element = ps))).getOrElse(Map.empty)
                  name -> extractPropertyValueFromShape(
                    ps.range,
                    nestedValue,
                    if (propAdditionalProperties.isEmpty) None else Some(propAdditionalProperties),
                    nextDepth,
                    innerNestedObj,
                    context
                  )
                }
              }
              .toMap

            // Dynamic properties appear only when a nested document object exists to supply keys.
            val dynamicProps =
              nestedObj.map(o => extractDynamicProperties(nodeShape, o, nextDepth, context)).getOrElse(Map.empty)
            schemaProps ++ dynamicProps
          } else {
            Map.empty[String, PropertyValue]
          }
          // Registry data is extracted even when recursion stopped, so depth limits affect only
          // the value map.
          val extractedContext = context.map(ctx => AdditionalPropertyRegistry.extract(ctx.copy(element = nodeShape))).getOrElse(Map.empty)
          PropertyValue.Object(
            ObjectPropertyValue(
              value = nestedProps,
              additionalProperties = mergeAdditionalProperties(baseAdditionalProperties, Some(extractedContext).filter(_.nonEmpty))
            )
          )

        // Any other shape becomes a string scalar, and the registry is not consulted for it.
        case _ =>
          // For unknown types, default to scalar with string type
          PropertyValue.Scalar(
            ScalarPropertyValue(
              `scalarType` = "string",
              value = currentValue,
              additionalProperties = baseAdditionalProperties
            )
          )
      }
    }
  }

  /** Map AMF data type to JSON Schema scalar type */
  def getScalarType(dataType: StrField): String =
    // An unset data type falls through to "string", as does any type not listed, e.g. a date type.
    // DataType.Integer maps to "number".
    dataType.option() match {
      case Some(DataType.Boolean)                   => "boolean"
      case Some(dt) if numberDataTypes.contains(dt) => "number"
      case Some(DataType.Nil)                       => "null"
      case _                                        => "string"
    }

  /** Determine item kind for arrays */
  def getItemKind(itemShape: Shape): String =
    // Only ScalarShape yields "scalar"; NodeShape and every other shape report "object".
    itemShape match {
      case _: ScalarShape => "scalar"
      case _: NodeShape   => "object"
      case _              => "object"
    }

  /** Merge additional properties maps */
  private def mergeAdditionalProperties(
      base: Option[AdditionalProperties],
      extra: Option[AdditionalProperties]
  ): Option[AdditionalProperties] =
    (base, extra) match {
      // The right-hand map wins on a duplicate key: base {a→1} and extra {a→2} give {a→2}.
      case (Some(b), Some(e)) => Some(b ++ e)
      case (None, Some(e))    => Some(e)
      case (Some(b), None)    => Some(b)
      // None is returned only when both sides are None. An empty map passed as Some is kept, which
      // is why callers filter out empty maps first.
      case (None, None)       => None
    }

}
