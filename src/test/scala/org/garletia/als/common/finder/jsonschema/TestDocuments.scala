/*
 * Shared fixtures: a sample broker group document, parsing of YAML against a given schema, and
 * lookups of objects and field values by JSON pointer. `parse` builds a one-off JSON Schema based
 * plug-in. Its schema is the given shape and its entry check always passes, so any YAML is parsed
 * against that shape.
 */
package org.garletia.als.common.finder.jsonschema

import amf.core.client.scala.model.domain.{AmfObject, AmfScalar, Shape}
import amf.core.internal.parser.Root
import amf.core.internal.remote.Spec
import amf.shapes.client.scala.model.document.{JsonLDInstanceDocument, JsonSchemaDocument}
import amf.shapes.client.scala.model.domain.jsonldinstance.JsonLDObject
import amf.shapes.internal.plugins.parser.JsonSchemaBasedSpecParsePlugin
import org.yaml.parser.YamlParser

/** Documents parsed the way the host parses them: by a plug-in, against its schema. */
object TestDocuments {

  /**
   * b1 has a name but no description; openai maps to an empty object. Tests assert on these exact
   * values.
   */
  val brokers: String =
    """brokers:
      |  b1:
      |    name: One
      |    llm:
      |      provider: openai
      |    links:
      |      - m1
      |llm-providers:
      |  openai: {}
      |mcp-servers:
      |  m1:
      |    server:
      |      url: http://localhost/sse
      |      transport: sse
      |""".stripMargin

  /**
   * Only the first YAML document is kept, and the location is always test.yaml.
   */
  def root(yaml: String): Root = Root(YamlParser(yaml).documents().head, "test.yaml")

  def parse(schema: Shape, yaml: String): JsonLDInstanceDocument = new JsonSchemaBasedSpecParsePlugin {
    override protected val specSchema: JsonSchemaDocument           = new JsonSchemaDocument().withEncodes(schema)
    override protected def existsSpecEntry(document: Root): Boolean = true
    override def spec: Spec                                         = Spec("test")
  }.parse(root(yaml))

  /**
   * get makes an unresolved path fail the calling test.
   */
  def node(unit: JsonLDInstanceDocument, path: String): AmfObject = JsonPointerNavigator.resolveNodeByPath(unit, path).get

  def text(obj: AmfObject, key: String): Any =
    // Gives the raw scalar value of a field, or null when the field is missing or its value is not
    // a scalar.
    JsonPointerNavigator.findFieldByName(obj.asInstanceOf[JsonLDObject], key).map(_.value.value).collect { case s: AmfScalar => s.value }.orNull
}
