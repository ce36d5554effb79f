/*
 * Tests that the broker group plug-in accepts any document. It checks that parsing attaches to
 * each object the YAML part it came from and the schema definition it was matched against. It
 * checks that field definitions equal the shapes found by pointer in the schema.
 */
package org.garletia.amfintegration.parse.plugins

import amf.brokergroup.internal.plugins.parse.schema.BrokerGroupSchemaLoader
import amf.core.client.scala.model.domain.extensions.PropertyShape
import amf.shapes.client.scala.model.domain.jsonldinstance.JsonLDObject
import org.garletia.als.common.finder.jsonschema.{JsonPointerNavigator, JsonSchemaUtils, TestDocuments}
import org.garletia.amfintegration.AmfImplicits.AmfAnnotationsImp
import org.scalatest.funsuite.AnyFunSuite
import org.yaml.model.YMap

class AlsBrokerGroupParsePluginTest extends AnyFunSuite {

  test("applies to any document") {
    // A document without any broker group key still applies.
    assert(AlsBrokerGroupParsePlugin.applies(TestDocuments.root("anything: 1\n")))
  }

  test("parse gives objects that carry their YAML parts and definitions") {
    val root   = TestDocuments.root(TestDocuments.brokers)
    val unit   = AlsBrokerGroupParsePlugin.parse(root)
    val top    = TestDocuments.node(unit, "/")
    val broker = TestDocuments.node(unit, "/brokers/b1")
    // The root object's YAML part is the root node's value, the map, not the node itself.
    assert(top.annotations.astElement.contains(root.parsed.node.value))
    assert(JsonSchemaUtils.getShapeDefinition(top).contains(BrokerGroupSchemaLoader.doc.encodes))
    assert(broker.annotations.astElement.exists(_.isInstanceOf[YMap]))
    // b1 is matched through a pattern property, so its definition has a pattern name.
    assert(JsonSchemaUtils.getShapeDefinition(broker).exists(_.asInstanceOf[PropertyShape].patternName.option().isDefined))
    val name = JsonPointerNavigator.findFieldByName(broker.asInstanceOf[JsonLDObject], "name").get
    assert(JsonSchemaUtils.getFieldEntryDefinition(name) == JsonPointerNavigator.resolveShapeByPath(BrokerGroupSchemaLoader.doc.encodes, "/brokers/b1/name"))
    // The field reads back as the raw scalar One.
    assert(TestDocuments.text(broker, "name") == "One")
  }
}
