/*
 * Wraps a list of FileCreate entries in one parameter object; the list may be empty.
 */
package org.garletia.lsp.workspace

case class CreateFilesParams(files: List[FileCreate])
