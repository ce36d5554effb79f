/*
 * An edit that puts new text in place of a range.
 */
package org.garletia.lsp.edit

import org.garletia.lsp.feature.common.Range

case class TextEdit(range: Range, newText: String)
