/*
 * Reads AMF shape models built from JSON Schema: it extracts semantic type IRIs, enum values and
 * source-schema definitions, finds properties by exact name or by regex pattern, and expands
 * composite shapes into their variants. When an AmfObject backed by a YAML map is supplied,
 * expandVariants narrows the or/xone branches through filterValidVariants. That filter drops node
 * variants that lack one of the map's keys or whose enum properties reject the map's scalar
 * values; variants that are not node shapes are kept. No state is kept between calls.
 */
package org.garletia.als.common.finder.jsonschema

import amf.core.client.scala.model.domain.extensions.PropertyShape
import amf.core.client.scala.model.domain._
import amf.core.internal.parser.domain.FieldEntry
import amf.shapes.client.scala.model.domain.NodeShape
import amf.shapes.internal.domain.metamodel.{AnyShapeModel, SemanticContextModel}
import org.garletia.amfintegration.AmfImplicits.{AmfAnnotationsImp, ShapeImp}
import org.yaml.model.{YMap, YScalar}

import scala.util.matching.Regex

object JsonSchemaUtils {

  /**
   * A property shape is replaced by its range before the semantics are read.
   */
  def extractSemanticTypeIris(shape: Shape): Seq[String] = {
    val target = shape match {
      case ps: PropertyShape => ps.range
      case s                 => s
    }
    extractTypeMapping(target)
  }

  /**
   * Gives Nil when the semantics field is absent or not an object, or when its type mapping is not
   * an array; array items become strings through toString.
   */
  private def extractTypeMapping(shape: Shape): Seq[String] = shape.fields
    .entry(AnyShapeModel.Semantics)
    .toSeq
    .flatMap(feSeq =>
      feSeq.value.value match {
        case obj: AmfObject =>
          obj.fields
            .entry(SemanticContextModel.TypeMapping)
            .toSeq
            .flatMap(typeMappingSeq =>
              typeMappingSeq.value.value match {
                case arr: AmfArray => arr.values.map(_.toString)
                case _             => Nil
              }
            )
        case _ => Nil
      }
    )

  // JSON Schema node definition resolution
  def getShapeDefinition(obj: AmfObject): Option[Shape] =
    obj.annotations.sourceSchemaDef.map(_.definition)

  /**
   * Only a property-shape definition counts, and its range is returned; any other definition gives
   * None.
   */
  def getFieldEntryDefinition(fieldEntry: FieldEntry): Option[Shape] =
    fieldEntry.value.annotations.sourceSchemaDef
      .map(_.definition)
      .collect { case ps: PropertyShape => ps }
      .map(_.range)

  // Variants expansion
  def expandVariants(shape: Shape, obj: Option[AmfObject]): Seq[Shape] = {
    val orXone         = shape.or ++ shape.xone
    val filteredOrXone = obj match {
      case Some(amfObj) if orXone.nonEmpty =>
        val filteredByKeys = filterValidVariants(orXone, amfObj)
        // Narrowing applies only when it removes some branches but not all. With 3 branches and 1
        // passing, 1 is returned; with 0 passing, all 3 are kept, so the result is never emptied
        // by the filter.
        if (filteredByKeys.nonEmpty && filteredByKeys.size < orXone.size) filteredByKeys
        else orXone
      case _ => orXone
    }
    // The and-branches and the conditional branches are never filtered.
    shape.and ++ filteredOrXone ++ shape.conditionalBranches
  }

  def expandAllVariants(shape: Shape): Seq[Shape] = {
    val variants = shape.mergedAndOrXone
    // Recurses until shapes with no and/or/xone members remain; such a shape is returned as its
    // own single leaf.
    if (variants.nonEmpty) variants.flatMap(expandAllVariants)
    else Seq(shape)
  }

  // Enum extraction
  def extractEnumValues(shape: Shape): Seq[String] =
    // Null or empty scalars are skipped, and non-scalar enum entries are dropped.
    shape.values.collect { case scalar: ScalarNode if !scalar.value.isNullOrEmpty => scalar.value.value() }

  // Property matching
  private def matchesPatternName(shape: PropertyShape, name: String): Boolean =
    shape.patternName.option().exists(pattern => matchesPattern(pattern, name))

  private def matchesPattern(pattern: String, name: String): Boolean = {
    // The pattern is compiled on every call, and an invalid pattern makes the Regex constructor
    // throw.
    val regex = new Regex(pattern)
    // Pattern properties are not anchored: a match anywhere in the name counts.
    regex.findFirstIn(name).isDefined
  }

  def findPropertyByName(nodeShape: NodeShape, name: String): Option[PropertyShape] =
    nodeShape.properties.find(_.name.option().contains(name))

  def findPropertyByPatternName(nodeShape: NodeShape, name: String): Option[PropertyShape] =
    nodeShape.properties.find(matchesPatternName(_, name))

  /**
   * An exact name wins over any pattern, even when a pattern property also matches the name.
   */
  def findProperty(nodeShape: NodeShape, name: String): Option[PropertyShape] =
    findPropertyByName(nodeShape, name)
      .orElse(findPropertyByPatternName(nodeShape, name))

  // Valid properties (exclude pattern properties)
  def getValidProperties(nodeShape: NodeShape): Seq[PropertyShape] =
    nodeShape.properties.filter(_.patternName.isNullOrEmpty)

  /**
   * A matching pattern property's range comes first; otherwise additionalPropertiesSchema is used,
   * giving None when it is null.
   */
  def findDynamicPropertySchema(nodeShape: NodeShape, propertyName: String): Option[Shape] = {
    findPropertyByPatternName(nodeShape, propertyName)
      .map(_.range)
      .orElse(Option(nodeShape.additionalPropertiesSchema))
  }

  // Variant filtering by sibling keys and enum values
  def filterValidVariants(variants: Seq[Shape], obj: AmfObject): Seq[Shape] = {
    val siblingKeys = extractSiblingKeys(obj)
    variants.filter {
      case variant: NodeShape => containsSiblings(siblingKeys, variant) && matchesEnums(variant, obj)
      case _                  => true
    }
  }

  /**
   * Only scalar keys are collected. With no AST element, or one that is not a map, the set is
   * empty, and the subset check then passes every node variant.
   */
  def extractSiblingKeys(obj: AmfObject): Set[String] =
    obj.annotations.astElement
      .map {
        case map: YMap =>
          map.entries.flatMap(_.key.asScalar.map(_.text)).toSet
        case _ => Set.empty[String]
      }
      .getOrElse(Set.empty)

  private def containsSiblings(siblings: Set[String], node: NodeShape): Boolean =
    siblings.subsetOf(node.properties.flatMap(_.name.option()).toSet)

  private def matchesEnums(node: NodeShape, obj: AmfObject): Boolean = node.properties.forall { ps =>
    val enumValues = extractEnumValues(ps.range)
    // Properties with no enum or no name never reject the variant.
    enumValues.isEmpty || ps.name
      .option()
      .forall(n => matchesObjectValue(obj, n, enumValues))
  }

  private def matchesObjectValue(obj: AmfObject, propertyName: String, enumValues: Seq[String]): Boolean =
    obj.annotations.astElement.exists {
      case map: YMap =>
        // A missing key makes find return None, so forall is true. For a key that is present, an
        // empty or non-scalar value also passes. With enum ["a","b"], "type: c" fails while "type:
        // a" passes.
        map.entries.find(_.key.value match {
          case s: YScalar => s.text == propertyName
          case _          => false
        }) forall (entry =>
          entry.value.value match {
            case s: YScalar if s.text.nonEmpty => enumValues.contains(s.text)
            case _                             => true
          }
        )
      case _ => false
    }

}
