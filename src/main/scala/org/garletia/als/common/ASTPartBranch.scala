package org.garletia.als.common

import org.garletia.common.client.lexical.ASTElement

/**
 * The AST part at the cursor and the parts that hold it, nearest first.
 */
case class ASTPartBranch(node: ASTElement, stack: Seq[ASTElement])
