package org.garletia.lsp.workspace

/**
  * Delete file operation
  */
case class FileDelete(uri: String)
