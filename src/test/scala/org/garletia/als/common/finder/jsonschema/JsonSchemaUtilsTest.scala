/*
 * Tests how JsonSchemaUtils narrows the variants of an xone by the keys and enum values of a
 * document node. It checks that expandVariants adds allOf members and then and else branches. It
 * checks that pattern properties match keys. The fixture gives each variant case its own top-level
 * key, all typed by one additional-properties schema.
 */
package org.garletia.als.common.finder.jsonschema

import amf.core.client.scala.model.DataType
import amf.core.client.scala.model.domain.Shape
import amf.core.client.scala.model.domain.extensions.PropertyShape
import amf.shapes.client.scala.model.domain.{NodeShape, ScalarShape}
import org.scalatest.funsuite.AnyFunSuite

class JsonSchemaUtilsTest extends AnyFunSuite {

  private def text() = new ScalarShape().withDataType(DataType.String)

  private def property(name: String, range: Shape) = new PropertyShape().withName(name).withRange(range)

  /**
   * The two variants differ in the enum of type and in one extra key: command for stdio, url for
   * sse.
   */
  private val stdio = new NodeShape().withProperties(property("type", text().withValues("stdio")), property("command", text()))
  private val sse   = new NodeShape().withProperties(property("type", text().withValues("sse")), property("url", text()))
  private val both  = new NodeShape().withXone(stdio, sse)
  /**
   * One object matches by key, one by enum, one matches no variant, one is empty, and one has a
   * type value in neither enum.
   */
  private val unit  = TestDocuments.parse(
    new NodeShape().withAdditionalPropertiesSchema(both),
    "byKey: {url: x}\nbyEnum: {type: sse}\nnone: {other: 1}\nempty: {}\nwrongEnum: {type: ws}\n")

  private def variants(key: String) = JsonSchemaUtils.expandVariants(both, Some(TestDocuments.node(unit, s"/$key")))

  test("sibling keys and enum values pick the variant; none or all matching keeps all") {
    // url is declared only by sse.
    assert(variants("byKey") == Seq(sse))
    // type: sse fits only the sse enum.
    assert(variants("byEnum") == Seq(sse))
    // other belongs to neither variant, so both stay; an empty object also keeps both.
    assert(variants("none") == Seq(stdio, sse))
    assert(variants("empty") == Seq(stdio, sse))
    assert(JsonSchemaUtils.filterValidVariants(Seq(stdio, sse, text()), TestDocuments.node(unit, "/wrongEnum")).size == 1)
    // With no node there is nothing to filter by, so all variants come back in order.
    assert(JsonSchemaUtils.expandVariants(both, None) == Seq(stdio, sse))
  }

  test("expandVariants adds the allOf members and the then and else branches") {
    val conditional = new NodeShape().withAnd(stdio).withIf(text()).withThen(sse).withElse(both)
    // The allOf member comes first, then the then branch, then the else branch; the if shape is
    // not added.
    assert(JsonSchemaUtils.expandVariants(conditional, None) == Seq(stdio, sse, both))
  }

  test("a pattern property takes a key where the pattern finds a match in it") {
    // The pattern ^x- must match at the start of the key, so x-team matches and team-x does not.
    val schema = new NodeShape().withProperties(new PropertyShape().withPatternName("^x-").withRange(text()))
    val unit   = TestDocuments.parse(schema, "x-team: core\nteam-x: other\n")
    assert(JsonSchemaUtils.findDynamicPropertySchema(schema, "x-team").isDefined)
    assert(JsonSchemaUtils.findProperty(schema, "team-x").isEmpty)
    assert(JsonPointerNavigator.resolveShapeByPath(schema, "/x-team").isDefined)
    // team-x matches no property, so only x-team is extracted.
    assert(JsonSchemaPropertyExtractor.extractProperties(schema, TestDocuments.node(unit, "/")).get.keySet == Set("x-team"))
  }
}
