// Stand-in for the lexical types of the client library this project is built against (not served by
// any registry here): only what the project calls.
package org.garletia.common.client.lexical

/** A part of a parsed document's syntax tree. */
trait ASTElement

/** A place in a text, line and column counted from 0. */
case class Position(line: Int, column: Int)
