/*
 * Tests JsonPointerNavigator, which splits slash-separated pointer strings into decoded segments,
 * escapes and unescapes single segments, and parses integer segments. The pure string helpers are
 * checked first with small literal inputs. Then pointers are resolved against a parsed YAML
 * document, yielding nodes, and against the broker-group schema, yielding shapes. A failed lookup
 * is expected to return an empty Option rather than throw.
 */
package org.garletia.als.common.finder.jsonschema

import amf.brokergroup.internal.plugins.parse.schema.BrokerGroupSchemaLoader
import amf.shapes.client.scala.model.domain.ArrayShape
import org.garletia.amfintegration.parse.plugins.AlsBrokerGroupParsePlugin
import org.scalatest.funsuite.AnyFunSuite

class JsonPointerNavigatorTest extends AnyFunSuite {

  test("parseJsonPointer - empty path returns empty sequence") {
    assert(JsonPointerNavigator.parseJsonPointer("") == Nil)
  }

  // Together with the empty-string case, this shows that a lone slash produces no segments, not
  // one empty-named segment.
  test("parseJsonPointer - root path returns empty sequence") {
    assert(JsonPointerNavigator.parseJsonPointer("/") == Nil)
  }

  test("parseJsonPointer - single segment without leading slash") {
    // The leading slash is optional here, so a bare segment parses the same as "/foo".
    assert(JsonPointerNavigator.parseJsonPointer("foo") == List("foo"))
  }

  test("parseJsonPointer - single segment with leading slash") {
    assert(JsonPointerNavigator.parseJsonPointer("/foo") == List("foo"))
  }

  test("parseJsonPointer - multiple segments") {
    assert(JsonPointerNavigator.parseJsonPointer("/foo/bar/baz") == List("foo", "bar", "baz"))
  }

  test("parseJsonPointer - segments with encoded tilde") {
    assert(JsonPointerNavigator.parseJsonPointer("/foo~0bar") == List("foo~bar"))
  }

  test("parseJsonPointer - segments with encoded slash") {
    assert(JsonPointerNavigator.parseJsonPointer("/foo~1bar") == List("foo/bar"))
  }

  test("parseJsonPointer - segments with both encoded characters") {
    // Decoding "~0~1" replaces "~1" first ("~0/"), then "~0" ("~/"), so each escape yields exactly
    // one character.
    assert(JsonPointerNavigator.parseJsonPointer("/~0~1") == List("~/"))
  }

  test("parseJsonPointer - numeric segments") {
    // Numeric segments stay strings; index conversion is separate.
    assert(JsonPointerNavigator.parseJsonPointer("/items/0/name") == List("items", "0", "name"))
  }

  test("decodeSegment - plain segment unchanged") {
    assert(JsonPointerNavigator.decodeSegment("foo") == "foo")
  }

  test("decodeSegment - tilde encoding ~0 becomes ~") {
    assert(JsonPointerNavigator.decodeSegment("~0") == "~")
  }

  test("decodeSegment - slash encoding ~1 becomes /") {
    assert(JsonPointerNavigator.decodeSegment("~1") == "/")
  }

  test("decodeSegment - multiple encodings") {
    // Each escape is replaced where it stands, and surrounding characters are kept, so "a~0b~1c"
    // becomes "a~b/c".
    assert(JsonPointerNavigator.decodeSegment("a~0b~1c") == "a~b/c")
  }

  test("decodeSegment - order matters: ~1 before ~0") {
    // ~01 should decode to ~1 (not /), because ~1 is decoded before ~0
    assert(JsonPointerNavigator.decodeSegment("~01") == "~1")
  }

  test("encodeSegment - plain segment unchanged") {
    assert(JsonPointerNavigator.encodeSegment("foo") == "foo")
  }

  test("encodeSegment - tilde becomes ~0") {
    assert(JsonPointerNavigator.encodeSegment("~") == "~0")
  }

  test("encodeSegment - slash becomes ~1") {
    assert(JsonPointerNavigator.encodeSegment("/") == "~1")
  }

  // Tilde must be escaped before slash; otherwise the "~" produced by "~1" would be escaped again,
  // giving "~01" instead of "~1".
  test("encodeSegment - multiple special characters") {
    assert(JsonPointerNavigator.encodeSegment("a~b/c") == "a~0b~1c")
  }

  test("encodeSegment and decodeSegment are inverse operations") {
    // The value holds both special characters, so the round trip exercises both replacements
    // together.
    val original = "foo~bar/baz"
    val encoded  = JsonPointerNavigator.encodeSegment(original)
    val decoded  = JsonPointerNavigator.decodeSegment(encoded)
    assert(decoded == original)
  }

  test("tryParseInt - valid positive integer") {
    // Results are Options, so contains(42) checks for Some(42).
    assert(JsonPointerNavigator.tryParseInt("42").contains(42))
  }

  test("tryParseInt - zero") {
    assert(JsonPointerNavigator.tryParseInt("0").contains(0))
  }

  test("tryParseInt - negative integer") {
    // A sign is accepted, so tryParseInt alone does not guarantee a non-negative array index.
    assert(JsonPointerNavigator.tryParseInt("-1").contains(-1))
  }

  test("tryParseInt - non-numeric string returns None") {
    assert(JsonPointerNavigator.tryParseInt("foo").isEmpty)
  }

  test("tryParseInt - empty string returns None") {
    // An empty segment gives None rather than throwing, so callers can fall back to treating it as
    // a key.
    assert(JsonPointerNavigator.tryParseInt("").isEmpty)
  }

  test("tryParseInt - mixed alphanumeric returns None") {
    // The whole string must be an integer; a numeric prefix does not count.
    assert(JsonPointerNavigator.tryParseInt("12abc").isEmpty)
  }

  test("tryParseInt - floating point returns None") {
    // The decimal point makes "3.14" a non-integer, so a fractional index never reaches array
    // lookup.
    assert(JsonPointerNavigator.tryParseInt("3.14").isEmpty)
  }

  test("resolveNodeByPath - objects, array indexes, a path ending on a scalar, and no node") {
    // A single agent a1 holds an endpoints list of two items whose urls are x and y, so the only
    // valid indexes are 0 and 1.
    val unit = AlsBrokerGroupParsePlugin.parse(TestDocuments.root(
      "external-agents:\n  a1:\n    endpoints:\n      - url: x\n      - url: y\n"))
    val agent = TestDocuments.node(unit, "/external-agents/a1")
    // The root pointer resolves to the document node itself, whose id "test.yaml#" is the base
    // that nested ids extend.
    assert(JsonPointerNavigator.resolveNodeByPath(unit, "/").map(_.id).contains("test.yaml#"))
    // Index 1 picks the second endpoint, whose url is "y".
    assert(TestDocuments.text(TestDocuments.node(unit, "/external-agents/a1/endpoints/1"), "url") == "y")
    // A numeric segment right under an object indexes its array fields.
    assert(TestDocuments.text(TestDocuments.node(unit, "/external-agents/a1/0"), "url") == "x")
    // A path ending on the scalar url resolves to the endpoint object holding it, whose id is the
    // agent id plus "/endpoints/0".
    assert(TestDocuments.node(unit, "/external-agents/a1/endpoints/0/url").id == agent.id + "/endpoints/0")
    // Index 2 is past the end of the two-item list, so nothing resolves.
    assert(JsonPointerNavigator.resolveNodeByPath(unit, "/external-agents/a1/endpoints/2").isEmpty)
    assert(JsonPointerNavigator.resolveNodeByPath(unit, "/external-agents/none").isEmpty)
  }

  test("resolveShapeByPath - through a pattern property and array items, and no shape") {
    // Shape paths start from the shape the loaded broker-group schema document encodes.
    val root  = BrokerGroupSchemaLoader.doc.encodes
    // "any-name" is not a declared key, so it resolves through a pattern property under brokers,
    // and links is expected to be an array shape.
    val links = JsonPointerNavigator.resolveShapeByPath(root, "/brokers/any-name/links").get.asInstanceOf[ArrayShape]
    assert(JsonPointerNavigator.resolveShapeByPath(root, "/brokers/any-name/links/0").contains(links.items))
    // A numeric segment under an array shape yields its items shape without a bounds check, so
    // even -1 resolves.
    assert(JsonPointerNavigator.resolveShapeByPath(links, "/-1").contains(links.items))
    // A name containing a space matches no property under brokers, so resolution stops with None.
    assert(JsonPointerNavigator.resolveShapeByPath(root, "/brokers/bad name").isEmpty)
    // "x" is not an integer, so the array shape for links offers no child for it.
    assert(JsonPointerNavigator.resolveShapeByPath(root, "/brokers/b/links/x").isEmpty)
  }
}
