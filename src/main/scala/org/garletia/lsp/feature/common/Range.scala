package org.garletia.lsp.feature.common

case class Position(line: Int, character: Int)

/**
 * The end position is exclusive.
 */
case class Range(start: Position, end: Position)
