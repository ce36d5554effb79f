// Stand-in for the host's broker group schema (not served by any registry here): the plainest schema
// that lets the project's jobs run, built with the stand-in's setters.
package amf.brokergroup.internal.plugins.parse.schema

import amf.core.client.scala.model.DataType
import amf.core.client.scala.model.domain.Shape
import amf.core.client.scala.model.domain.extensions.PropertyShape
import amf.core.client.scala.vocabulary.Namespace.Core.base
import amf.shapes.client.scala.model.document.JsonSchemaDocument
import amf.shapes.client.scala.model.domain.{ArrayShape, NodeShape, ScalarShape}

object BrokerGroupSchemaLoader {

  private def string(): ScalarShape = new ScalarShape().withDataType(DataType.String)

  private def property(name: String, range: Shape): PropertyShape = new PropertyShape().withName(name).withRange(range)

  /** An object of named entries, each typed with the term's IRI. */
  private def namedEntries(term: String, entry: NodeShape): PropertyShape =
    property(term, new NodeShape().withProperties(
      new PropertyShape().withPatternName("^[A-Za-z0-9_.-]+$").withRange(entry.withSemantics(s"$base$term"))))

  private val broker = new NodeShape().withProperties(
    property("name", string()).withMinCount(1),
    property("description", string()),
    property("llm", new NodeShape().withSemantics(s"${base}llm").withProperties(
      property("provider", string()), property("model", string()))),
    property("links", new ArrayShape().withSemantics(s"${base}links").withItems(string())))

  private val mcpServer = new NodeShape().withProperties(
    property("server", new NodeShape().withSemantics(s"${base}server").withProperties(
      property("url", string().withFormat("uri")), property("transport", string().withValues("sse", "stdio")))))

  val doc: JsonSchemaDocument = new JsonSchemaDocument().withEncodes(
    new NodeShape().withName("BrokerGroup").withProperties(
      namedEntries("brokers", broker),
      namedEntries("llm-providers", new NodeShape()),
      namedEntries("mcp-servers", mcpServer),
      namedEntries("external-agents", new NodeShape())))
}
