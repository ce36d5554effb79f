/*
 * Groups renames, each pairing an old URI string with a new one, in one parameter object.
 */
package org.garletia.lsp.workspace

case class RenameFilesParams(files: List[FileRename])

case class FileRename(oldUri: String, newUri: String)
