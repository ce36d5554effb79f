/*
 * Holds a single query string as an immutable value with structural equality.
 */
package org.garletia.lsp.workspace

case class WorkspaceSymbolParams(query: String)
