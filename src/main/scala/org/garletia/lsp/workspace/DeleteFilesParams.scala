/*
 * Wraps a list of FileDelete entries in one parameter object; the list may be empty.
 */
package org.garletia.lsp.workspace

case class DeleteFilesParams(files: List[FileDelete])
