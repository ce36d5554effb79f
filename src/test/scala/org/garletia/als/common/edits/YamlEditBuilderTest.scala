package org.garletia.als.common.edits

import org.scalatest.funsuite.AnyFunSuite
import org.scalatest.matchers.should.Matchers
import org.yaml.model._
import org.yaml.parser.YamlParser

class YamlEditBuilderTest extends AnyFunSuite with Matchers {

  // Helper to parse YAML
  private def parseYaml(yaml: String): YMap = {
    // Only the first parsed document is used, so any later documents in the input are ignored.
    val doc = YamlParser(yaml)
      .documents()
      .head
    // A root that is a scalar or sequence fails the test here, so every caller can assume a
    // mapping.
    doc.node.value match {
      case map: YMap => map
      case _         => fail("Expected YMap at root")
    }
  }

  // ==================== createScalarEntry tests ====================

  test("createScalarEntry should create YAML entry with no indentation") {
    // Indentation is a count of spaces put before the key; 0 gives a bare `key: value` line.
    val result = YamlEditBuilder.createScalarEntry("name", "value", 0, isJson = false)
    result shouldBe "name: value"
  }

  test("createScalarEntry should create YAML entry with indentation") {
    // An indentation of 4 gives exactly four leading spaces and no other whitespace.
    val result = YamlEditBuilder.createScalarEntry("name", "value", 4, isJson = false)
    result shouldBe "    name: value"
  }

  test("createScalarEntry should create JSON entry with quotes") {
    val result = YamlEditBuilder.createScalarEntry("name", "value", 0, isJson = true)
    // JSON mode wraps both key and value in double quotes and adds no trailing comma.
    result shouldBe "\"name\": \"value\""
  }

  test("createScalarEntry should create JSON entry with indentation") {
    val result = YamlEditBuilder.createScalarEntry("name", "value", 2, isJson = true)
    result shouldBe "  \"name\": \"value\""
  }

  test("createScalarEntry should quote YAML values with colons") {
    // Here the colon inside the URL is enough to make YAML mode quote the value.
    val result = YamlEditBuilder.createScalarEntry("url", "http://example.com", 0, isJson = false)
    result shouldBe "url: \"http://example.com\""
  }

  test("createScalarEntry should quote YAML values with hash") {
    val result = YamlEditBuilder.createScalarEntry("comment", "value # with hash", 0, isJson = false)
    result shouldBe "comment: \"value # with hash\""
  }

  // Unquoted, YAML would read these words as booleans or null, so the builder must quote them to
  // keep them strings.
  test("createScalarEntry should quote YAML boolean keywords") {
    YamlEditBuilder.createScalarEntry("key", "true", 0, isJson = false) shouldBe "key: \"true\""
    YamlEditBuilder.createScalarEntry("key", "false", 0, isJson = false) shouldBe "key: \"false\""
    YamlEditBuilder.createScalarEntry("key", "yes", 0, isJson = false) shouldBe "key: \"yes\""
    YamlEditBuilder.createScalarEntry("key", "no", 0, isJson = false) shouldBe "key: \"no\""
    YamlEditBuilder.createScalarEntry("key", "null", 0, isJson = false) shouldBe "key: \"null\""
  }

  // A leading `-`, `[` or `{` would start a sequence item or flow collection, so such values are
  // quoted.
  test("createScalarEntry should quote YAML values starting with special chars") {
    YamlEditBuilder.createScalarEntry("key", "-item", 0, isJson = false) shouldBe "key: \"-item\""
    YamlEditBuilder.createScalarEntry("key", "[array]", 0, isJson = false) shouldBe "key: \"[array]\""
    YamlEditBuilder.createScalarEntry("key", "{object}", 0, isJson = false) shouldBe "key: \"{object}\""
  }

  test("createScalarEntry should quote empty values") {
    // An empty plain value after `key:` would read back as null, so the expected output is an
    // explicit empty quoted string.
    val result = YamlEditBuilder.createScalarEntry("key", "", 0, isJson = false)
    result shouldBe "key: \"\""
  }

  // ==================== findEntry tests ====================

  test("findEntry should find existing entry by key") {
    val yaml =
      """name: test
        |description: a description
        |version: 1.0""".stripMargin
    val yMap = parseYaml(yaml)

    val result = YamlEditBuilder.findEntry(yMap, "description")

    result shouldBe defined
    result.get.key.asScalar.map(_.text) shouldBe Some("description")
  }

  test("findEntry should return None for non-existent key") {
    val yaml =
      """name: test
        |version: 1.0""".stripMargin
    val yMap = parseYaml(yaml)

    val result = YamlEditBuilder.findEntry(yMap, "description")

    result shouldBe None
  }

  // `findEntry` looks only at the entries of the map it is given; reaching `inner` needs the
  // nested map, as later tests do.
  test("findEntry should find first-level entries only") {
    val yaml =
      """outer:
        |  inner: value
        |other: test""".stripMargin
    val yMap = parseYaml(yaml)

    // Should find 'outer' and 'other' but not 'inner' (nested)
    YamlEditBuilder.findEntry(yMap, "outer") shouldBe defined
    YamlEditBuilder.findEntry(yMap, "other") shouldBe defined
    YamlEditBuilder.findEntry(yMap, "inner") shouldBe None
  }

  // ==================== getEntryIndentation tests ====================

  test("getEntryIndentation should return column position of entry key") {
    val yaml =
      """root:
        |  nested: value""".stripMargin
    val yMap = parseYaml(yaml)
    // The result of `getEntryIndentation` is the zero-based column where the entry's key starts.
    val entry = YamlEditBuilder.findEntry(yMap, "root").get

    val indentation = YamlEditBuilder.getEntryIndentation(entry)

    indentation shouldBe 0 // 'root' starts at column 0
  }

  test("getEntryIndentation should return correct indentation for nested entries") {
    val yaml =
      """root:
        |  nested: value""".stripMargin
    val yMap = parseYaml(yaml)
    val rootEntry = YamlEditBuilder.findEntry(yMap, "root").get
    // The entry's value node wraps the nested map, and the cast fails the test if that value is
    // not a mapping.
    val nestedMap = rootEntry.value.value.asInstanceOf[YMap]
    val nestedEntry = YamlEditBuilder.findEntry(nestedMap, "nested").get

    val indentation = YamlEditBuilder.getEntryIndentation(nestedEntry)

    indentation shouldBe 2 // 'nested' starts at column 2
  }

  // ==================== getMapIndentation tests ====================

  test("getMapIndentation should return indentation of first entry") {
    val yaml =
      """root:
        |  first: value
        |  second: value""".stripMargin
    val yMap = parseYaml(yaml)
    val rootEntry = YamlEditBuilder.findEntry(yMap, "root").get
    val nestedMap = rootEntry.value.value.asInstanceOf[YMap]

    // The map's indentation is expected to match the column of its first entry, 2 for this
    // literal.
    val indentation = YamlEditBuilder.getMapIndentation(nestedMap)

    indentation shouldBe 2
  }

  test("getMapIndentation should return 0 for root-level map") {
    val yaml =
      """first: value
        |second: value""".stripMargin
    val yMap = parseYaml(yaml)

    val indentation = YamlEditBuilder.getMapIndentation(yMap)

    indentation shouldBe 0
  }

  test("getMapIndentation should return 0 for empty map") {
    // `{}` gives a map with no entries, so there is no key column to read and 0 is expected.
    val yaml = "{}"
    val yMap = parseYaml(yaml)

    val indentation = YamlEditBuilder.getMapIndentation(yMap)

    indentation shouldBe 0
  }

  // ==================== updateScalarValue tests ====================

  test("updateScalarValue should create TextEdit with correct range for YAML") {
    val yaml =
      """name: oldValue
        |other: test""".stripMargin
    val yMap = parseYaml(yaml)
    val entry = YamlEditBuilder.findEntry(yMap, "name").get

    val edit = YamlEditBuilder.updateScalarValue(entry, "newValue", isJson = false)

    edit.newText shouldBe "newValue"
    edit.range.start.line shouldBe 0
    edit.range.end.line shouldBe 0
  }

  test("updateScalarValue should quote special values in YAML") {
    val yaml = "url: http://old.com"
    val yMap = parseYaml(yaml)
    val entry = YamlEditBuilder.findEntry(yMap, "url").get

    // Quoting rules match `createScalarEntry`, so the colon in the new URL leads to a quoted
    // replacement.
    val edit = YamlEditBuilder.updateScalarValue(entry, "http://new.com", isJson = false)

    edit.newText shouldBe "\"http://new.com\""
  }

  test("updateScalarValue should always quote in JSON format") {
    val yaml = "name: oldValue"
    val yMap = parseYaml(yaml)
    val entry = YamlEditBuilder.findEntry(yMap, "name").get

    // In JSON mode even a plain word comes back quoted.
    val edit = YamlEditBuilder.updateScalarValue(entry, "newValue", isJson = true)

    edit.newText shouldBe "\"newValue\""
  }

  // ==================== removeEntry tests ====================

  test("removeEntry should create TextEdit with empty newText") {
    val yaml =
      """name: value
        |description: to remove
        |version: 1.0""".stripMargin
    val yMap = parseYaml(yaml)
    val entry = YamlEditBuilder.findEntry(yMap, "description").get

    // Removal is a replacement with empty text; the parent map is passed as an Option.
    val edit = YamlEditBuilder.removeEntry(entry, Some(yMap))

    edit.newText shouldBe ""
  }

  test("removeEntry should calculate correct range for single-line entry") {
    val yaml =
      """name: value
        |description: to remove
        |version: 1.0""".stripMargin
    val yMap = parseYaml(yaml)
    val entry = YamlEditBuilder.findEntry(yMap, "description").get

    // The range runs from column 0 of the entry's line to column 0 of the next line, so
    // `description: to remove` goes along with its line break: start (1,0), end (2,0).
    val edit = YamlEditBuilder.removeEntry(entry, Some(yMap))

    edit.range.start.line shouldBe 1
    edit.range.start.character shouldBe 0
    edit.range.end.line shouldBe 2
    edit.range.end.character shouldBe 0
  }

  test("removeEntry should handle multi-line entry with sibling") {
    val yaml =
      """name: value
        |nested:
        |  inner: value
        |version: 1.0""".stripMargin
    val yMap = parseYaml(yaml)
    val entry = YamlEditBuilder.findEntry(yMap, "nested").get

    val edit = YamlEditBuilder.removeEntry(entry, Some(yMap))

    // Should remove from 'nested' line to just before 'version'
    edit.range.start.line shouldBe 1
    edit.range.end.line shouldBe 3
  }

  test("removeEntry should handle last entry in map") {
    val yaml =
      """name: value
        |last: to remove""".stripMargin
    val yMap = parseYaml(yaml)
    val entry = YamlEditBuilder.findEntry(yMap, "last").get

    // With no later line to end on, only the start line and the empty text are checked.
    val edit = YamlEditBuilder.removeEntry(entry, Some(yMap))

    edit.range.start.line shouldBe 1
    edit.newText shouldBe ""
  }

  // ==================== getInsertPosition tests ====================

  test("getInsertPosition should return position after last entry for scalar") {
    val yaml =
      """name: value
        |version: 1.0""".stripMargin
    val yMap = parseYaml(yaml)

    val range = YamlEditBuilder.getInsertPosition(yMap)

    // Insert at end of document (after version line)
    range.start.line shouldBe 2
    range.start.character shouldBe 0
    range.end shouldBe range.start
  }

  test("getInsertPosition should return position after multi-line entry") {
    val yaml =
      """name: value
        |nested:
        |  inner: value""".stripMargin
    val yMap = parseYaml(yaml)

    val range = YamlEditBuilder.getInsertPosition(yMap)

    range.start.line shouldBe 3
  }

  test("getInsertPosition should handle nested map") {
    val yaml =
      """outer:
        |  first: value
        |  second: value""".stripMargin
    val yMap = parseYaml(yaml)
    val outerEntry = YamlEditBuilder.findEntry(yMap, "outer").get
    val nestedMap = outerEntry.value.value.asInstanceOf[YMap]

    val range = YamlEditBuilder.getInsertPosition(nestedMap)

    // Insert at end of nested map (after line 2)
    range.start.line shouldBe 3
  }

  // ==================== Integration-like tests ====================

  test("full workflow: find, update, and verify edit") {
    val yaml =
      """brokers:
        |  myBroker:
        |    name: Old Name
        |    version: 1.0""".stripMargin
    val yMap = parseYaml(yaml)

    // Navigate to brokers.myBroker
    val brokersEntry = YamlEditBuilder.findEntry(yMap, "brokers").get
    // Each level is reached by finding the entry and casting its value, so a non-map value on the
    // path fails the test here.
    val brokersMap = brokersEntry.value.value.asInstanceOf[YMap]
    val myBrokerEntry = YamlEditBuilder.findEntry(brokersMap, "myBroker").get
    val myBrokerMap = myBrokerEntry.value.value.asInstanceOf[YMap]

    // Find and update name
    val nameEntry = YamlEditBuilder.findEntry(myBrokerMap, "name").get
    // A value with a space but no special characters stays unquoted in YAML mode.
    val edit = YamlEditBuilder.updateScalarValue(nameEntry, "New Name", isJson = false)

    edit.newText shouldBe "New Name"
    // Zero-based counting puts `brokers` on 0, `myBroker` on 1 and `name` on 2.
    edit.range.start.line shouldBe 2
  }

  test("full workflow: create new entry string") {
    // Simplified test - just verify the string generation works
    val yaml =
      """brokers:
        |  myBroker:
        |    name: Test""".stripMargin
    val yMap = parseYaml(yaml)

    // Navigate to brokers.myBroker
    val brokersEntry = YamlEditBuilder.findEntry(yMap, "brokers").get
    val brokersMap = brokersEntry.value.value.asInstanceOf[YMap]
    val myBrokerEntry = YamlEditBuilder.findEntry(brokersMap, "myBroker").get
    val myBrokerMap = myBrokerEntry.value.value.asInstanceOf[YMap]

    // Calculate indentation and create entry string
    val indentation = YamlEditBuilder.getMapIndentation(myBrokerMap)
    val newEntry = YamlEditBuilder.createScalarEntry("description", "A new description", indentation, isJson = false)

    indentation shouldBe 4
    newEntry shouldBe "    description: A new description"
  }
}
