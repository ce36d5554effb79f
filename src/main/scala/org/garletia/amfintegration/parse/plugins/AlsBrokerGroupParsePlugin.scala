/*
 * Parses broker group documents with a JSON-schema-based plugin, driven by the schema document
 * from BrokerGroupSchemaLoader and reporting the same spec as BrokerGroupParsePlugin.
 */
package org.garletia.amfintegration.parse.plugins

import amf.brokergroup.internal.plugins.parse.BrokerGroupParsePlugin
import amf.brokergroup.internal.plugins.parse.schema.BrokerGroupSchemaLoader
import amf.core.internal.parser.Root
import amf.core.internal.remote.Spec
import amf.shapes.client.scala.model.document.JsonSchemaDocument
import amf.shapes.internal.plugins.parser.JsonSchemaBasedSpecParsePlugin

object AlsBrokerGroupParsePlugin extends JsonSchemaBasedSpecParsePlugin {
  override protected val specSchema: JsonSchemaDocument = BrokerGroupSchemaLoader.doc

  /**
   * Reports the spec entry as present for every root, whatever its content.
   */
  override protected def existsSpecEntry(document: Root): Boolean = {
    true
  }

  override def spec: Spec = BrokerGroupParsePlugin.spec
}
