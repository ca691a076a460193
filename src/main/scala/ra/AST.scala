/*
 * Defines the syntax tree for a relational-algebra language. A Program holds a list of
 * Instructions, and each Instruction is either a statement (empty, assignment, or a variable
 * definition) or an expression. Expressions are variable references, literal values or operator
 * nodes that hold further expressions, so whole queries form trees. A Program prints as its
 * instructions' default string forms joined by newlines.
 */
package ra

object AST {
  abstract class Node
  case class Program(instructions: List[Instruction]) extends Node {
    override def toString(): String = instructions.mkString("\n")
  }

  abstract class Instruction extends Node

  abstract class Stmt extends Instruction

  case object EmptyStmt extends Stmt
  case class Assign(name: String, expr: Expr) extends Stmt
  /**
   * The type, the initializer or both may be absent, and nothing here requires either one to be
   * present.
   */
  case class VarDefOptInit(name: String, opType: Option[Type], opInit: Option[Expr]) extends Stmt

  abstract class Type extends Node
  /**
   * The schema is held as an Expr, so it can be a literal SchemaV or a VarRef to be resolved
   * later.
   */
  case class RelationT(schema: Expr) extends Type
  case class TupleT(schema: Expr) extends Type
  case object IntT extends Type
  case object StringT extends Type
  case object BooleanT extends Type
  case object DoubleT extends Type
  case object SchemaT extends Type

  abstract class Expr extends Instruction
  case class VarRef(name: String) extends Expr

  abstract class Value extends Expr
  /**
   * The heading is optional, and each tuple is any Expr rather than only a TupleV literal.
   */
  case class RelationV(opSchema: Option[Expr], tuples: List[Expr]) extends Value
  case class TupleV(attrs: List[(String, Expr)]) extends Value
  case object TableDeeV extends Value
  case object TableDumV extends Value
  /**
   * Scalar literals keep their source text as a String, and nothing here parses or range-checks
   * it.
   */
  case class IntV(s: String) extends Value
  case class StringV(s: String) extends Value
  case class DoubleV(s: String) extends Value
  case class BooleanV(s: String) extends Value
  case class SchemaV(attrs: List[(String, Type)]) extends Value

  abstract class Op extends Expr
  // BINARY
  case class Join(e1: Expr, e2: Expr) extends Op
  case class SemiJoin(e1: Expr, e2: Expr) extends Op
  case class Union(e1: Expr, e2: Expr) extends Op
  case class Minus(e1: Expr, e2: Expr) extends Op
  case class SemiMinus(e1: Expr, e2: Expr) extends Op
  /**
   * Takes a list of any length, including zero or one operand.
   */
  case class NaryUnion(es: List[Expr]) extends Op
  case class Intersect(e1: Expr, e2: Expr) extends Op
  case class Compare(e1: Expr, compareOp: CompareOp, e2: Expr) extends Op
  case class Or(e1: Expr, e2: Expr) extends Op
  case class Add(e1: Expr, e2: Expr) extends Op
  case class Sub(e1: Expr, e2: Expr) extends Op
  case class Mul(e1: Expr, e2: Expr) extends Op
  case class Div(e1: Expr, e2: Expr) extends Op
  case class Xor(e1: Expr, e2: Expr) extends Op
  case class And(e1: Expr, e2: Expr) extends Op
  // UNARY
  case class Not(e: Expr) extends Op
  case class Project(rel: Expr, attrs: List[String]) extends Op
  case class Rename(rel: Expr, renamings: List[Renaming]) extends Op
  /**
   * The condition is a plain Expr, so it can be built from Compare, And, Or, Xor and Not nodes.
   */
  case class Restrict(rel: Expr, cond: Expr) extends Op
  case class Group(rel: Expr, grouping: Grouping) extends Op
  case class UnGroup(rel: Expr, attrName: String) extends Op

  case class Renaming(from: String, to: String) extends Node
  /**
   * Names the attributes in from and the single attribute to that groups them; UnGroup names such
   * an attribute.
   */
  case class Grouping(from: List[String], to: String) extends Node


  abstract class CompareOp
  case object LE extends CompareOp
  case object LT extends CompareOp
  case object EQ extends CompareOp
  case object NE extends CompareOp
  case object GE extends CompareOp
  case object GT extends CompareOp
  case object IN extends CompareOp
}
