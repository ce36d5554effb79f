/*
 * Tests SchemaDefinitionResolver on the broker document. It covers resolving the definition under
 * a cursor from its branch of YAML parts, and resolving a field from the nearest ancestor with a
 * schema. It also covers declared properties taking precedence over pattern properties, and
 * semantic type IRIs matched whole or by prefix. Expected shapes come from the broker group schema
 * by JSON pointer, so each case compares against the schema's own objects.
 */
package org.garletia.als.common.finder.jsonschema

import amf.brokergroup.internal.plugins.parse.schema.BrokerGroupSchemaLoader
import amf.core.client.scala.model.DataType
import amf.core.client.scala.model.domain.extensions.PropertyShape
import amf.core.client.scala.vocabulary.Namespace.Core.base
import amf.shapes.client.scala.model.domain.{NodeShape, ScalarShape}
import org.garletia.als.common.ASTPartBranch
import org.garletia.amfintegration.parse.plugins.AlsBrokerGroupParsePlugin
import org.garletia.amfintegration.vocabularies.jsonschema.brokergroup.BrokerGroupVocabulary._
import org.garletia.common.client.lexical.ASTElement
import org.scalatest.funsuite.AnyFunSuite
import org.yaml.model.{YMap, YNode}

class SchemaDefinitionResolverTest extends AnyFunSuite {

  private val root     = TestDocuments.root(TestDocuments.brokers)
  private val unit     = AlsBrokerGroupParsePlugin.parse(root)
  private val schema   = BrokerGroupSchemaLoader.doc.encodes
  private val resolver = new SchemaDefinitionResolver(schema)

  private def node(path: String) = TestDocuments.node(unit, path)

  private def shape(path: String) = JsonPointerNavigator.resolveShapeByPath(schema, path).get

  /** The YAML parts from the document down to the value at `keys`, nearest first. */
  private def branch(keys: String*): ASTPartBranch = {
    // Starts from the root node and the document, so the head is always the last part reached. For
    // each key it finds the entry in the map under the head and prepends the map, the entry and
    // its value. branch("brokers") gives head = brokers' value and stack = brokers entry, root
    // map, root node, document.
    val parts = keys.foldLeft(List[ASTElement](root.parsed.node, root.parsed)) { (parts, key) =>
      val map   = parts.head.asInstanceOf[YNode].value.asInstanceOf[YMap]
      // get makes a missing key fail the test; only scalar keys are matched.
      val entry = map.entries.find(_.key.asScalar.exists(_.text == key)).get
      entry.value :: entry :: map :: parts
    }
    ASTPartBranch(parts.head, parts.tail)
  }

  test("resolve follows the cursor's branch down to the value's definition") {
    // The cursor sits on the provider value four levels down, while resolution starts from the
    // root object with no ancestors.
    val result = resolver.resolve(node("/"), Nil, branch("brokers", "b1", "llm", "provider"))
    assert(result.shapes == Seq(shape("/brokers/b1/llm/provider")))
    val inEntry = resolver.resolve(node("/"), Nil, branch("brokers", "b1"))
    // A cursor on b1's value gives the same definition as its pointer, which carries the BROKERS
    // type.
    assert(inEntry.shapes == Seq(shape("/brokers/b1")) && inEntry.containsSemanticType(BROKERS))
    // Starting from b1's object instead of the root still reaches name's definition.
    assert(new SchemaDefinitionResolver(schema).resolve(node("/brokers/b1"), Nil, branch("brokers", "b1", "name"))
      .shapes == Seq(shape("/brokers/b1/name")))
  }

  test("resolveField finds a field's definitions from the nearest ancestor with a schema") {
    // Ancestors are passed nearest first.
    val stack = Seq(node("/brokers/b1"), node("/brokers"), node("/"))
    assert(resolver.resolveField(node("/brokers/b1/llm"), stack, "model").shapes == Seq(shape("/brokers/b1/llm/model")))
    // A field the schema does not declare gives an empty result, not an error.
    assert(resolver.resolveField(node("/brokers/b1/llm"), stack, "unknown").isEmpty)
  }

  test("a declared property comes before a pattern property of the same name") {
    val text   = new ScalarShape().withDataType(DataType.String)
    // The pattern ^[a-z]+$ also matches name and is listed first, so the result shows that the
    // declared property wins over pattern properties listed before it.
    val schema = new NodeShape().withProperties(
      new PropertyShape().withPatternName("^[a-z]+$").withRange(new NodeShape()),
      new PropertyShape().withName("name").withRange(text))
    val unit = TestDocuments.parse(schema, "name: x\n")
    assert(new SchemaDefinitionResolver(schema).resolveField(TestDocuments.node(unit, "/"), Nil, "name").shapes == Seq(text))
  }

  test("semantic types are whole IRIs, found by equality or by prefix") {
    // b1, typed through the brokers pattern entry, gets exactly the BROKERS IRI.
    assert(resolver.resolveSemanticTypeIris(node("/brokers/b1"), Seq(node("/brokers"), node("/"))) == Seq(BROKERS))
    // server carries its type on its own definition, so no ancestors are needed.
    assert(resolver.resolveSemanticTypeIris(node("/mcp-servers/m1/server"), Nil) == Seq(SERVERS))
    val provider = resolver.resolve(node("/"), Nil, branch("llm-providers", "openai"))
    assert(provider.containsSemanticType(LLM_PROVIDERS))
    // The entry is typed with the llm-providers IRI, and containsSemanticType needs the whole IRI,
    // so the llm IRI does not match.
    assert(!provider.containsSemanticType(LLM))
    // base plus llm is a prefix of base plus llm-providers, so findSemanticType finds the entry's
    // IRI.
    assert(provider.findSemanticType(s"${base}llm").contains(LLM_PROVIDERS))
    assert(provider.findSemanticType(BROKERS).isEmpty)
  }
}
