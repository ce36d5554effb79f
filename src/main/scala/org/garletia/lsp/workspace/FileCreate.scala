package org.garletia.lsp.workspace

/**
  * Create file operation
  */
case class FileCreate(uri: String)
