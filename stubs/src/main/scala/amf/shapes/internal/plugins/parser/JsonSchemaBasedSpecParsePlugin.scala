// Stand-in for AMF's JSON Schema based parse plug-in (AMF is not served by any registry here): does
// the host's parse for real, walking the YAML tree against the plug-in's schema.
package amf.shapes.internal.plugins.parser

import amf.core.client.scala.model.domain.{AmfArray, AmfElement, AmfScalar, Shape}
import amf.core.client.scala.model.domain.extensions.PropertyShape
import amf.core.internal.parser.Root
import amf.core.internal.parser.domain.{Annotations, Field, SourceAST, SourceSchemaDef}
import amf.core.internal.remote.Spec
import amf.shapes.client.scala.model.document.{JsonLDInstanceDocument, JsonSchemaDocument}
import amf.shapes.client.scala.model.domain.{ArrayShape, NodeShape}
import amf.shapes.client.scala.model.domain.jsonldinstance.JsonLDObject
import org.garletia.common.client.lexical.ASTElement
import org.yaml.model.{YMap, YNode, YScalar, YSequence}

abstract class JsonSchemaBasedSpecParsePlugin {
  protected val specSchema: JsonSchemaDocument

  protected def existsSpecEntry(document: Root): Boolean

  def spec: Spec

  def applies(root: Root): Boolean = existsSpecEntry(root)

  /** An instance document whose `encodes` holds the object of the document's root map. */
  def parse(root: Root): JsonLDInstanceDocument = {
    val encoded = root.parsed.node.value match {
      case map: YMap => Seq(toObject(map, s"${root.location}#", Option(specSchema.encodes)))
      case _         => Nil
    }
    new JsonLDInstanceDocument().withId(root.location).withEncodes(encoded)
  }

  private def toObject(map: YMap, id: String, definition: Option[Shape]): JsonLDObject = {
    val obj = new JsonLDObject().withId(id)
    annotate(obj.annotations, map, definition)
    map.entries.foreach { entry =>
      val key        = entry.key.asScalar.map(_.text).getOrElse("")
      val keyDef     = definition.flatMap(propertyOf(_, key))
      val pointerKey = key.replace("~", "~0").replace("/", "~1")
      obj.fields.set(Field(key), toElement(entry.value, s"$id/$pointerKey", keyDef), annotate(Annotations(), entry, keyDef))
    }
    obj
  }

  /** An object carries its map, any other element its node; both carry their definition. */
  private def toElement(node: YNode, id: String, definition: Option[Shape]): AmfElement = node.value match {
    case map: YMap => toObject(map, id, definition)
    case seq: YSequence =>
      val items = definition.flatMap(itemsOf)
      val values = seq.nodes.zipWithIndex.map { case (item, i) => toElement(item, s"$id/$i", items) }
      new AmfArray(values, annotate(Annotations(), node, definition))
    case scalar: YScalar => new AmfScalar(scalar.text, annotate(Annotations(), node, definition))
  }

  private def annotate(annotations: Annotations, ast: ASTElement, definition: Option[Shape]) = {
    annotations += SourceAST(ast)
    definition.foreach(d => annotations += SourceSchemaDef(d))
    annotations
  }

  private def rangeOf(shape: Shape): Shape = shape match {
    case ps: PropertyShape => ps.range
    case other             => other
  }

  /** The declared property of that name, else the first whose pattern finds the key, else additionalProperties. */
  private def propertyOf(definition: Shape, key: String): Option[Shape] = rangeOf(definition) match {
    case ns: NodeShape =>
      ns.properties
        .find(_.name.option().contains(key))
        .orElse(ns.properties.find(_.patternName.option().exists(_.r.findFirstIn(key).isDefined)))
        .orElse(Option(ns.additionalPropertiesSchema))
    case _ => None
  }

  private def itemsOf(definition: Shape): Option[Shape] = rangeOf(definition) match {
    case array: ArrayShape => Option(array.items)
    case _                 => None
  }
}
