/*
 * Wraps one settings value; typed as Any, it accepts any value without checking its shape.
 */
package org.garletia.lsp.workspace

case class DidChangeConfigurationParams(settings: Any)
