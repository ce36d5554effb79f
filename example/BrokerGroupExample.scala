/*
 * Command-line example: reads a YAML file, checks and parses it with the broker group plug-in,
 * then prints the node at a JSON pointer: its id, its semantic type IRIs and a tree of its
 * properties with their constraints. The schema held by the root object drives both lookups. The
 * resolver gets the node with its ancestors, nearest first. The property extractor gets the schema
 * found in the root schema at the same pointer. `show` prints the extracted properties
 * recursively, sorted by name.
 */
package example

import java.nio.file.{Files, Paths}

import amf.core.internal.parser.Root
import org.garletia.als.common.finder.jsonschema.JsonSchemaPropertyExtractor.{Properties, PropertyValue}
import org.garletia.als.common.finder.jsonschema._
import org.garletia.amfintegration.amfconfiguration.{ALSConfigurationState, DocumentDefinition}
import org.garletia.amfintegration.parse.plugins.AlsBrokerGroupParsePlugin
import org.yaml.parser.YamlParser

/**
 * Parses a broker group file and prints the semantic types and the properties of the node at a JSON
 * pointer. Arguments: FILE POINTER.
 */
object BrokerGroupExample {

  def main(args: Array[String]): Unit = {
    // Any count of arguments other than two throws a MatchError here.
    val Array(file, pointer) = args
    val text                 = new String(Files.readAllBytes(Paths.get(file)), "UTF-8")
    // Only the first YAML document of the file is used; a file with none makes head throw.
    val root                 = Root(YamlParser(text).documents().head, file)
    // println returns Unit, so this prints the message and leaves main.
    if (!AlsBrokerGroupParsePlugin.applies(root)) return println(s"$file is not a broker group document")

    // The root's schema is fetched with get, so a root object without one throws before the
    // pointer is looked up.
    val unit      = AlsBrokerGroupParsePlugin.parse(root)
    // The root object carries the schema the plug-in parsed it against.
    val rootShape = JsonPointerNavigator.resolveNodeByPath(unit, "/").flatMap(JsonSchemaUtils.getShapeDefinition).get
    JsonPointerNavigator.resolveNodeByPath(unit, pointer) match {
      case None => println(s"No node at $pointer")
      case Some(node) =>
        val segments  = JsonPointerNavigator.parseJsonPointer(pointer)
        // Prefixes of the pointer's segments, longest first: for three segments, the first two,
        // then one, then none are tried, and prefixes that resolve to no node are dropped.
        val ancestors = segments.indices.reverse.flatMap { i =>
          JsonPointerNavigator.resolveNodeByPath(unit, segments.take(i).map(JsonPointerNavigator.encodeSegment).mkString("/"))
        }
        val iris    = new SchemaDefinitionResolver(rootShape).resolveSemanticTypeIris(node, ancestors)
        val context = AdditionalPropertyContext(node, unit, new DocumentDefinition, new ALSConfigurationState)
        println(s"Node ${node.id}")
        println(s"Semantic types: ${iris.mkString(", ")}")
        JsonPointerNavigator
          .resolveShapeByPath(rootShape, pointer)
          .flatMap(JsonSchemaPropertyExtractor.extractProperties(_, node, None, Some(context))) match {
          case Some(properties) => show(properties, "  ")
          case None             => println("No properties")
        }
    }
  }

  private def show(properties: Properties, indent: String): Unit =
    properties.toSeq.sortBy(_._1).foreach { case (name, value) =>
      // Constraints are sorted by key: Map(required -> true) prints " [required=true]", and no map
      // prints nothing.
      val constraints = value.additionalProperties
        .map(_.toSeq.sorted.map { case (k, v) => s"$k=$v" }.mkString(" [", ", ", "]"))
        .getOrElse("")
      value match {
        // A scalar with no value prints (unset).
        case PropertyValue.Scalar(s)     => println(s"$indent$name: ${s.value.getOrElse("(unset)")} (${s.scalarType})$constraints")
        case PropertyValue.Array(a)      => println(s"$indent$name: array of ${a.itemKind}$constraints")
        case PropertyValue.Union(u)      => println(s"$indent$name: ${u.unionType} of ${u.value.size}$constraints")
        case PropertyValue.Connection(c) => println(s"$indent$name: ${c.declarationType} ${c.value}$constraints")
        case PropertyValue.Object(o) =>
          println(s"$indent$name: object$constraints")
          // Nested objects recurse with two more spaces of indent.
          show(o.value, indent + "  ")
      }
    }
}
