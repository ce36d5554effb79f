/*
 * Tests property extraction on the broker document, parsed by the broker group plug-in against the
 * broker group schema. It covers values and core constraints, dynamic keys from pattern
 * properties, the depth limit, unions built from schemas alone, and additional-property plugins.
 * Each extraction pairs the schema and the node found at the same JSON pointer. The context holds
 * fresh, empty definition and configuration objects.
 */
package org.garletia.als.common.finder.jsonschema

import amf.brokergroup.internal.plugins.parse.schema.BrokerGroupSchemaLoader
import amf.core.client.scala.model.DataType
import amf.core.client.scala.model.domain.extensions.PropertyShape
import amf.shapes.client.scala.model.domain.{NodeShape, ScalarShape}
import org.garletia.als.common.finder.jsonschema.JsonSchemaPropertyExtractor._
import org.garletia.amfintegration.amfconfiguration.{ALSConfigurationState, DocumentDefinition}
import org.garletia.amfintegration.parse.plugins.AlsBrokerGroupParsePlugin
import org.scalatest.funsuite.AnyFunSuite

class JsonSchemaPropertyExtractorTest extends AnyFunSuite {

  private val unit   = AlsBrokerGroupParsePlugin.parse(TestDocuments.root(TestDocuments.brokers))
  private val schema = BrokerGroupSchemaLoader.doc.encodes

  /**
   * get makes a pointer with no schema fail the test at once.
   */
  private def shape(path: String) = JsonPointerNavigator.resolveShapeByPath(schema, path).get

  private def extract(path: String, depth: Option[Int] = None): Properties = {
    val node    = TestDocuments.node(unit, path)
    val context = AdditionalPropertyContext(node, unit, new DocumentDefinition, new ALSConfigurationState)
    // extractProperties returns an Option; get fails the test when nothing is extracted.
    extractProperties(shape(path), node, depth, Some(context)).get
  }

  /**
   * A value of another kind throws ClassCastException, which fails the test.
   */
  private def scalar(value: PropertyValue) = value.asInstanceOf[PropertyValue.Scalar].value

  /**
   * Unwraps two levels: the object property value, then the properties map inside it.
   */
  private def nested(value: PropertyValue) = value.asInstanceOf[PropertyValue.Object].value.value

  test("extractProperties reads values, nested objects and array kinds, with the core constraints") {
    val broker = extract("/brokers/b1")
    // name has minCount 1 in the schema, so the core constraints give required=true, and that is
    // the only key.
    assert(scalar(broker("name")) == ScalarPropertyValue(scalarType = "string", value = Some("One"),
      additionalProperties = Some(Map("required" -> "true"))))
    // description is declared but absent from the document, so it is listed with no value.
    assert(scalar(broker("description")).value.isEmpty)
    assert(scalar(nested(broker("llm"))("provider")).value.contains("openai"))
    // links holds strings, so its item kind is scalar.
    assert(broker("links").asInstanceOf[PropertyValue.Array].value.itemKind == "scalar")

    val server = extract("/mcp-servers/m1/server")
    // Enum values are joined by commas in schema order: sse, stdio gives sse,stdio.
    assert(server("transport").additionalProperties.contains(Map("enum" -> "sse,stdio")))
    assert(scalar(server("url")).additionalProperties.contains(Map("format" -> "uri")))
  }

  test("dynamic keys come from pattern properties, and the depth limit empties nested objects") {
    // b1 has no declared property under brokers; the pattern property supplies its schema, and its
    // nested values are read.
    assert(scalar(nested(extract("/brokers")("b1"))("name")).value.contains("One"))
    // Depth 0 still lists the b1 key, but its object has no properties.
    assert(nested(extract("/brokers", Some(0))("b1")).isEmpty)
    val oneLevel = nested(extract("/brokers", Some(1))("b1"))
    // Depth 1 fills b1's own properties but leaves llm, one level deeper, empty.
    assert(oneLevel.contains("name") && nested(oneLevel("llm")).isEmpty)
  }

  test("unions list their variants, at a property and at the root; the schema alone gives no values") {
    val number  = new ScalarShape().withDataType(DataType.Integer)
    val text    = new ScalarShape().withDataType(DataType.String)
    val portDef = new NodeShape().withProperties(new PropertyShape().withName("port").withRange(new ScalarShape().withOr(number, text)))
    val port    = extractPropertiesFromSchemaOnly(portDef).get("port").asInstanceOf[PropertyValue.Union].value
    // An or of shapes is reported as anyOf, and the integer data type shows as number.
    assert(port.unionType == "anyOf" && port.value.map(scalar(_).scalarType) == Seq("number", "string"))
    assert(port.value.forall(scalar(_).value.isEmpty))

    // A union at the root itself is returned under the _union key; xone is reported as oneOf.
    val root = extractPropertiesFromSchemaOnly(new ScalarShape().withXone(number, text)).get("_union")
    assert(root.asInstanceOf[PropertyValue.Union].value.unionType == "oneOf")
    // A plain scalar root has no properties, so the result is None.
    assert(extractPropertiesFromSchemaOnly(number).isEmpty)
  }

  test("an added plugin overrides a core key until reset") {
    // The registry is shared state; reset in finally removes the plugin even when the assertion
    // fails.
    AdditionalPropertyRegistry.addPlugin(_ => Map("required" -> "never"))
    try assert(scalar(extract("/brokers/b1")("name")).additionalProperties.contains(Map("required" -> "never")))
    finally AdditionalPropertyRegistry.reset()
    // After reset the core value required=true comes back.
    assert(scalar(extract("/brokers/b1")("name")).additionalProperties.contains(Map("required" -> "true")))
  }
}
