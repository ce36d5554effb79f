/*
 * Collects string key/value hints about a JSON Schema element by running every registered plugin
 * over a shared context and merging their maps. The registry keeps one module-wide, mutable plugin
 * list that starts with the core plugin; callers may append plugins or reset to that start. The
 * core plugin picks a branch by the element's shape kind and reads only the constraints that are
 * set, writing numbers as text.
 */
package org.garletia.als.common.finder.jsonschema

import amf.core.client.scala.model.document.BaseUnit
import amf.core.client.scala.model.domain._
import amf.core.client.scala.model.domain.extensions.PropertyShape
import amf.shapes.client.scala.model.domain._
import org.garletia.amfintegration.amfconfiguration.{ALSConfigurationState, DocumentDefinition}

case class AdditionalPropertyContext(element: AmfObject,
                                     baseUnit: BaseUnit,
                                     documentDefinition: DocumentDefinition,
                                     alsConfigurationState: ALSConfigurationState)

object AdditionalPropertyRegistry {

  /**
   * Shared by all callers, so a plugin added once applies to every later extract until reset.
   */
  private var plugins = Seq[AdditionalPropertyPlugin](CoreAdditionalPropertyPlugin)

  def addPlugin(plugin: AdditionalPropertyPlugin): Unit =
    plugins = plugins :+ plugin

  def reset(): Unit =
    // Drops every added plugin while keeping the core one, so the core keys are still produced.
    plugins = Seq(CoreAdditionalPropertyPlugin)

  // Later plugins override keys produced by earlier ones
  def extract(context: AdditionalPropertyContext): Map[String, String] = {
    // On a key clash ++ keeps the right-hand value: if the core gives minimum -> 1 and a later
    // plugin gives minimum -> 2, the result holds 2.
    plugins.foldLeft(Map.empty[String, String])((acc, plugin) => {
      acc ++ plugin.extract(context)
    })
  }
}

object CoreAdditionalPropertyPlugin extends AdditionalPropertyPlugin {

  override def extract(context: AdditionalPropertyContext): Map[String, String] =
    context.element match {
      case propShape: PropertyShape => extractPropertyShape(propShape)
      // The helpers return Option, and None collapses to an empty map here.
      case scalar: ScalarShape      => extractScalarConstraints(scalar).getOrElse(Map.empty)
      case array: ArrayShape        => extractArrayConstraints(array).getOrElse(Map.empty)
      case nodeShape: NodeShape     => extractObjectConstraints(nodeShape).getOrElse(Map.empty)
      case _                        => Map.empty
    }

  private def extractPropertyShape(propShape: PropertyShape): Map[String, String] = {
    val props = scala.collection.mutable.Map[String, String]()

    // A property is required only when minCount is set and above zero, so minCount 1 adds required
    // -> true.
    if (isMandatory(propShape)) {
      props += ("required" -> "true")
    }

    // The description comes from the property's range shape, not from the property itself.
    propShape.range.description.option().foreach(v => props += ("description" -> v))

    props.toMap
  }

  private def extractScalarConstraints(scalar: ScalarShape): Option[Map[String, String]] = {
    val props = scala.collection.mutable.Map[String, String]()

    scalar.minimum.option().foreach(v => props += ("minimum" -> v.toString))
    scalar.maximum.option().foreach(v => props += ("maximum" -> v.toString))
    scalar.minLength.option().foreach(v => props += ("minLength" -> v.toString))
    scalar.maxLength.option().foreach(v => props += ("maxLength" -> v.toString))
    scalar.pattern.option().foreach(v => props += ("pattern" -> v))
    scalar.format.option().foreach(v => props += ("format" -> v))

    val enumValues = JsonSchemaUtils.extractEnumValues(scalar)
    if (enumValues.nonEmpty) {
      // Values are joined with commas, so enum [a, b] becomes "a,b".
      props += ("enum" -> enumValues.mkString(","))
    }

    // An empty map becomes None here.
    Some(props.toMap).filter(_.nonEmpty)
  }

  private def extractArrayConstraints(array: ArrayShape): Option[Map[String, String]] = {
    val props = scala.collection.mutable.Map[String, String]()

    array.minItems.option().foreach(v => props += ("minItems" -> v.toString))
    array.maxItems.option().foreach(v => props += ("maxItems" -> v.toString))
    array.uniqueItems.option().foreach(v => props += ("uniqueItems" -> v.toString))

    // Returns Some even when no key was set; extract yields an empty map either way.
    Some(props.toMap)
  }

  private def extractObjectConstraints(nodeShape: NodeShape): Option[Map[String, String]] = {

    val props = scala.collection.mutable.Map[String, String]()

    // The flag is "true" whenever the schema is non-null, whatever that schema holds.
    Option(nodeShape.additionalPropertiesSchema).foreach(_ => props += ("additionalProperties" -> "true"))

    // Only properties with a pattern name count; their names are joined with commas.
    val patternProps = nodeShape.properties.flatMap(_.patternName.option())
    if (patternProps.nonEmpty) {
      props += ("patternProperties" -> patternProps.mkString(","))
    }

    Some(props.toMap).filter(_.nonEmpty)
  }

  private def isMandatory(propShape: PropertyShape): Boolean =
    propShape.minCount.option().exists(_ > 0)
}

trait AdditionalPropertyPlugin {
  def extract(context: AdditionalPropertyContext): Map[String, String]
}
