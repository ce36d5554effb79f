/*
 * Builds broker group term URIs by appending each key name to the AMF core namespace base.
 */
package org.garletia.amfintegration.vocabularies.jsonschema.brokergroup

import amf.core.client.scala.vocabulary.Namespace.Core.base

object BrokerGroupVocabulary {

  /**
   * No separator is added, so any delimiter comes from base itself.
   */
  val EXTERNAL_AGENTS = s"${base}external-agents"
  val LLM_PROVIDERS   = s"${base}llm-providers"
  val MCP_SERVERS     = s"${base}mcp-servers"
  val BROKERS         = s"${base}brokers"
  val LLM             = s"${base}llm"
  val SERVERS         = s"${base}server"
  val LINKS           = s"${base}links"
}
