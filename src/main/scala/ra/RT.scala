/*
 * An interpreter for a small relational-algebra language. A Program is a list of instructions that
 * eval runs in order; it first clears the two global maps, then joins the printed form of every
 * value-producing instruction with newlines. Statements write declared types into varDefs and
 * values into varVals, and variable references read them back; Restrict briefly overlays both maps
 * so its condition can name the current tuple's attributes. Values are expressions that evaluate
 * to themselves and render as TextBoxes, with relations drawn as bordered tables. Each operator
 * fixes its static type t from its operands' types when it is built, and its eval recurses into
 * the operands.
 */
package ra

object RT {

  import Utils._
  import scala.language.implicitConversions

  type AttrName = String

  // The typechecker matches on a node's type before it builds an operator on it, so these casts
  // only restate what it has checked.
  implicit def val2Expr(v: Val): Expr[_ <: Val] = v.asInstanceOf[Expr[_ <: Val]]
  /**
   * The cast is not checked at runtime because of erasure, so an expression of the wrong value
   * type passes here and only fails when its value is used as a specific case class.
   */
  implicit def exprCast[T <: Val](e: Expr[_ <: Val]): Expr[T] = e.asInstanceOf[Expr[T]]
  implicit def exprListCast[T <: Val](es: List[Expr[_ <: Val]]): List[Expr[T]] = es.asInstanceOf[List[Expr[T]]]

  /**
   * Global, shared by every node, and always replaced by a new immutable Map rather than mutated,
   * so keeping the old reference is enough to restore it, as Restrict does.
   */
  var varDefs: Map[String, Type] = Map.empty
  var varVals: Map[String, Val] = Map.empty

  /**
   * init runs first, so no variables survive between programs. A strict map over the List
   * evaluates in order, so an Assign is visible to every later instruction. Statements yield Unit,
   * which becomes "" and is filtered out; for example [VarDefInit x Int 3, IntVarRef x] gives "3".
   */
  def eval(p: Program): String = {
    init()
    p.instructions.map(_.eval() match {
      case v: Val => v.toTB.toString
      case _ => ""
    }).filter(_.nonEmpty).mkString("\n")
  }

    def init(): Unit = {
      varDefs = Map.empty
      varVals = Map.empty
    }

    // A value is an expression that evaluates to itself.
    trait Val { this: Expr[_ <: Val] =>
      def eval(): this.type = this

      def toTB: TextBox
    }

    class IntepreterException extends Exception

    abstract class Node

    case class Program(instructions: List[Instruction[_]]) extends Node {
      override def toString: String = instructions.mkString("\n")
    }

    // T is what eval yields: Unit for statements, a value case class for expressions.
    abstract class Instruction[T]                         extends Node {
      def eval(): T
    }
    abstract class Stmt extends Instruction[Unit]
    case object EmptyStmt extends Stmt {
      def eval(): Unit = ()
    }
    abstract class Expr[T <: Val]                   extends Instruction[T] {
      /**
       * The static type of the expression; operators derive theirs from their operands' t, so a
       * wrong type here propagates upward.
       */
      val t: Type
    }
    abstract class Op[T <: Val]                   extends Expr[T]
    abstract class VarRef[T <: Val]                   extends Expr[T] {
      val name: String
      /**
       * Looks the value up at evaluation time, so a name that was only declared by VarDef and
       * never assigned throws NoSuchElementException.
       */
      def eval(): T = varVals(name).asInstanceOf[T]
    }

    abstract class Type                 extends Node
    case object IntT      extends Type {override def toString: String = "Int"}
    case object StringT   extends Type {override def toString: String = "String"}
    case object BooleanT  extends Type {override def toString: String = "Boolean"}
    case object DoubleT   extends Type {override def toString: String = "Double"}
    case object SchemaT   extends Type {override def toString: String = "Schema"}
    // Equality goes through the SchemaV map, so two relation types are equal when they have the
    // same attribute names and types in any order.
    case class RelationT(schema: SchemaV)   extends Type {
      override def toString: String = "Relation" + schema
    }
    case class TupleT(schema: SchemaV)      extends Type {
      override def toString: String = "Tuple" + schema
    }

    case class VarDef(name: String, tpe: Type) extends Stmt {
      /**
       * Records only the type; reading the variable before an Assign fails in VarRef.eval.
       */
      def eval(): Unit = varDefs += name -> tpe
    }
    case class VarDefInit(name: String, tpe: Type, init: Expr[_ <: Val]) extends Stmt {
      def eval(): Unit = {
        varDefs += name -> tpe
        // init is evaluated before the value is stored, so a reference to the same name inside
        // init sees the previous value, if any.
        varVals += name -> init.eval()
      }
    }
    case class Assign(name: String, expr: Expr[_ <: Val]) extends Stmt {
      /**
       * Leaves varDefs alone; the declared type stays whatever VarDef or VarDefInit recorded.
       */
      def eval(): Unit = varVals += name -> expr.eval()
    }
    case class TupleVarRef(name: String)  extends VarRef[TupleV]    {
      /**
       * Read from varDefs when the node is built, not when it is evaluated, so the name must
       * already be declared at construction.
       */
      override val t = varDefs(name).asInstanceOf[TupleT]
    }
    case class RelationVarRef(name: String)   extends VarRef[RelationV] {
      override val t = varDefs(name).asInstanceOf[RelationT]
    }
    case class IntVarRef(name: String)      extends VarRef[IntV]
     {
      override val t = IntT
    }
    case class StringVarRef(name: String)   extends VarRef[StringV]
     {
      override val t = StringT
    }
    case class BooleanVarRef(name: String)    extends VarRef[BooleanV]
     {
      override val t = BooleanT
    }
    case class DoubleVarRef(name: String)   extends VarRef[DoubleV]
     {
      override val t = DoubleT
    }
    case class SchemaVarRef(name: String)   extends VarRef[SchemaV]
     {
      override val t = SchemaT
    }

    // Equality is structural over schema and attrs, and RelationV's Set relies on it to drop
    // duplicate tuples and to answer contains.
    case class TupleV(schema: SchemaV,
                      attrs: Map[String, Val])          extends Expr[TupleV] with Val {
      override val t = TupleT(schema)

      /**
       * A tuple prints as a one-row table under its own heading.
       */
      def toTB: TextBox = RelationV(schema, Set(this)).toTB
    }
    case class RelationV(schema: SchemaV,
                         tuples: Set[TupleV]) extends Expr[RelationV] with Val {
      override val t = RelationT(schema)

      /**
       * With no attributes, the only possible tuple is the empty one, so a non-empty relation is
       * TABLE_DEE and an empty one is TABLE_DUM.
       */
      def isTableDee: Boolean = schema.v.isEmpty && tuples.nonEmpty

      def isTableDum: Boolean = schema.v.isEmpty && tuples.isEmpty

      def toTB: TextBox = {
        if (isTableDee) {
          TextBox("TABLE_DEE")
        } else if (isTableDum) {
          TextBox("TABLE_DUM")
        } else {
          // One fixed attribute order, taken from the map's iteration, is used for both the
          // heading and every row so that columns line up.
          val schemaOrdered = schema.v.toList
          val head = schemaOrdered.map(nt =>
            nt._1 <+> ": " <+> nt._2.toString
          )
          val body = tuples.toList.map(t => schemaOrdered.map {
            // Each tuple must hold every schema attribute, or attrs throws.
            nt => t.attrs(nt._1).toTB
          })
          val table = (head +: body).map(_.map(_.pad()))

          // Per-column maximum width over all rows, including the heading; with widths [5,3] and
          // [2,7] the result is [5,7]. The heading row is always present, so reduce never sees an
          // empty list.
          val maxColW = table.map(_.map(_.w)).reduce((c1, c2) => (c1 zip c2).map(w => w._1 max w._2))

          // Per-row maximum height; fold starting at 0 makes a row with no cells height 0.
          val maxRowH = table.map(_.map(_.h)).map(_.fold(0)((h1, h2) => h1 max h2))
          // Each cell is brought to its column's width and its row's height so that the separators
          // line up.
          val normalizedTable = (table zip maxRowH).map(rh => (rh._1 zip maxColW).map(cw => cw._1.fillW(cw._2).fillH(rh._2)))

          // Widths [5,7] give "+-----+-------+".
          val horizSep = TextBox("+" + maxColW.map(w => "-" * w).mkString("+") + "+")
          val tableRows = (normalizedTable zip maxRowH).map(row => {
            // A stack of "|" with one line per line of the row, so height 2 gives "|\n|".
            val vertSep = TextBox("|" * row._2 mkString "\n")
            // Starting from a separator and appending each cell followed by another separator puts
            // a bar before, between and after the cells.
            row._1.fold(vertSep)(_ <+> _ <+> vertSep)
          })

          // The same fold on rows puts a rule above the heading, under it, between body rows and
          // at the bottom.
          tableRows.fold(horizSep)(_ <@> _ <@> horizSep)
        }
      }
    }
    case class SchemaV(v: Map[String, Type])                     extends Expr[SchemaV] with Val {
      override val t = SchemaT

      /**
       * Attributes appear in the map's iteration order, e.g. "[a: Int, b: String]"; RelationT and
       * TupleT prefix this text.
       */
      override def toString: String = "[" +
        v.map { case (k, t) => k + ": " + t }.mkString(", ") + "]"

      def toTB: TextBox = TextBox(toString)
    }
    case class BooleanV(v: Boolean)                           extends Expr[BooleanV] with Val {
      override val t = BooleanT

      def toTB: TextBox = TextBox(v.toString)
    }
    case class StringV(v: String)                             extends Expr[StringV] with Val {
      override val t = StringT

      def toTB: TextBox = TextBox(v.toString)
    }
    case class IntV(v: Int)                                   extends Expr[IntV] with Val {
      override val t = IntT

      def toTB: TextBox = TextBox(v.toString)
    }
    case class DoubleV(v: Double)                             extends Expr[DoubleV] with Val {
      override val t = DoubleT

      def toTB: TextBox = TextBox(v.toString)
    }

    case class Not(e: Expr[BooleanV])                         extends Op[BooleanV] {
      override val t = BooleanT

      def eval(): BooleanV = BooleanV(!e.eval().v)
    }
    case class And(e1: Expr[BooleanV], e2: Expr[BooleanV])    extends Op[BooleanV] {
      override val t = BooleanT

      /**
       * && skips e2 when e1 is false; Or's || likewise skips e2 when e1 is true, while Xor always
       * evaluates both.
       */
      def eval(): BooleanV = BooleanV(e1.eval().v && e2.eval().v)
    }
    case class Xor(e1: Expr[BooleanV], e2: Expr[BooleanV])    extends Op[BooleanV] {
      override val t = BooleanT

      def eval(): BooleanV = BooleanV(e1.eval().v ^ e2.eval().v)
    }
    case class Or(e1: Expr[BooleanV], e2: Expr[BooleanV])     extends Op[BooleanV] {
      override val t = BooleanT

      def eval(): BooleanV = BooleanV(e1.eval().v || e2.eval().v)
    }
    case class EQ(e1: Expr[_ <: Val], e2: Expr[_ <: Val])     extends Op[BooleanV] {
      override val t = BooleanT

      /**
       * This is structural equality on the value case classes. The typechecker widens an Int
       * compared with a Double to a Double first.
       */
      def eval(): BooleanV = BooleanV(e1.eval() == e2.eval())
    }
    case class NE(e1: Expr[_ <: Val], e2: Expr[_ <: Val])     extends Op[BooleanV] {
      override val t = BooleanT

      def eval(): BooleanV = BooleanV(e1.eval() != e2.eval())
    }
    case class IntGE(e1: Expr[IntV], e2: Expr[IntV])          extends Op[BooleanV] {
      override val t = BooleanT

      def eval(): BooleanV = BooleanV(e1.eval().v >= e2.eval().v)
    }
    case class IntGT(e1: Expr[IntV], e2: Expr[IntV])          extends Op[BooleanV] {
      override val t = BooleanT

      def eval(): BooleanV = BooleanV(e1.eval().v > e2.eval().v)
    }
    case class IntLT(e1: Expr[IntV], e2: Expr[IntV])          extends Op[BooleanV] {
      override val t = BooleanT

      def eval(): BooleanV = BooleanV(e1.eval().v < e2.eval().v)
    }
    case class IntLE(e1: Expr[IntV], e2: Expr[IntV])          extends Op[BooleanV] {
      override val t = BooleanT

      def eval(): BooleanV = BooleanV(e1.eval().v <= e2.eval().v)
    }
    case class DoubleGE(e1: Expr[DoubleV], e2: Expr[DoubleV]) extends Op[BooleanV] {
      override val t = BooleanT

      def eval(): BooleanV = BooleanV(e1.eval().v >= e2.eval().v)
    }
    case class DoubleGT(e1: Expr[DoubleV], e2: Expr[DoubleV]) extends Op[BooleanV] {
      override val t = BooleanT

      def eval(): BooleanV = BooleanV(e1.eval().v > e2.eval().v)
    }
    case class DoubleLT(e1: Expr[DoubleV], e2: Expr[DoubleV]) extends Op[BooleanV] {
      override val t = BooleanT

      def eval(): BooleanV = BooleanV(e1.eval().v < e2.eval().v)
    }
    case class DoubleLE(e1: Expr[DoubleV], e2: Expr[DoubleV]) extends Op[BooleanV] {
      override val t = BooleanT

      def eval(): BooleanV = BooleanV(e1.eval().v <= e2.eval().v)
    }

    case class IntAdd(e1: Expr[IntV], e2: Expr[IntV])         extends Op[IntV] {
      override val t = IntT

      /**
       * Int arithmetic here wraps silently on overflow, e.g. Int.MaxValue + 1 gives Int.MinValue.
       */
      def eval(): IntV = IntV(e1.eval().v + e2.eval().v)
    }
    case class IntSub(e1: Expr[IntV], e2: Expr[IntV])         extends Op[IntV] {
      override val t = IntT

      def eval(): IntV = IntV(e1.eval().v - e2.eval().v)
    }
    case class IntMul(e1: Expr[IntV], e2: Expr[IntV])         extends Op[IntV] {
      override val t = IntT

      def eval(): IntV = IntV(e1.eval().v * e2.eval().v)
    }
    case class IntDiv(e1: Expr[IntV], e2: Expr[IntV])         extends Op[IntV] {
      override val t = IntT

      /**
       * Integer division truncates toward zero (-7 / 2 is -3), and a zero divisor throws
       * ArithmeticException.
       */
      def eval(): IntV = IntV(e1.eval().v / e2.eval().v)
    }
    case class DoubleAdd(e1: Expr[DoubleV], e2: Expr[DoubleV]) extends Op[DoubleV] {
      override val t = DoubleT

      def eval(): DoubleV = DoubleV(e1.eval().v + e2.eval().v)
    }
    case class DoubleSub(e1: Expr[DoubleV], e2: Expr[DoubleV]) extends Op[DoubleV] {
      override val t = DoubleT

      def eval(): DoubleV = DoubleV(e1.eval().v - e2.eval().v)
    }
    case class DoubleMul(e1: Expr[DoubleV], e2: Expr[DoubleV]) extends Op[DoubleV] {
      override val t = DoubleT

      def eval(): DoubleV = DoubleV(e1.eval().v * e2.eval().v)
    }
    case class DoubleDiv(e1: Expr[DoubleV], e2: Expr[DoubleV]) extends Op[DoubleV] {
      override val t = DoubleT

      /**
       * Double division by zero does not throw; it gives Infinity, -Infinity or NaN.
       */
      def eval(): DoubleV = DoubleV(e1.eval().v / e2.eval().v)
    }

    case class StringConcat(e1: Expr[StringV],
                            e2: Expr[StringV])                  extends Op[StringV] {
      override val t = StringT

      def eval(): StringV = StringV(e1.eval().v + e2.eval().v)
    }
    case class Int2Double(e: Expr[IntV])                        extends Op[DoubleV] {
      override val t = DoubleT

      def eval(): DoubleV = DoubleV(e.eval().v.toDouble)
    }
    case class ToString(e: Expr[_ <: Val])                      extends Op[StringV] {
      override val t = StringT

      /**
       * The value is written as it prints, so IntV(3) gives "3".
       */
      def eval(): StringV = StringV(e.eval().toTB.toString)
    }

    case class ProjectRel(r: Expr[RelationV],
                          attrNames: Set[String])               extends Op[RelationV] {
      /**
       * Names in attrNames that are not in the schema are ignored.
       */
      override val t = RelationT(SchemaV(r.t.asInstanceOf[RelationT]
        .schema.v.filterKeys(attrNames)))

      def eval(): RelationV =
        // The result is a Set, so tuples that become equal after projection merge:
        // {(a=1,b=2),(a=1,b=3)} projected on {a} gives {(a=1)}.
        RelationV(t.schema, r.eval().tuples.map(tv => TupleV(t.schema,
          tv.attrs.filterKeys(attrNames))))
    }
    case class ProjectTup(tup: Expr[TupleV],
                          attrNames: Set[String])               extends Op[TupleV] {
      override val t = TupleT(SchemaV(tup.t.asInstanceOf[TupleT]
        .schema.v.filterKeys(attrNames)))

      def eval(): TupleV =
        TupleV(t.schema, tup.eval().attrs.filterKeys(attrNames))
    }
    case class RenameRel(r: Expr[RelationV],
                         renamings: Map[String, String])        extends Op[RelationV] {
      override val t =
        // Attributes absent from renamings keep their name; if two attributes map to the same new
        // name, the map keeps only one.
        RelationT(SchemaV(r.t.asInstanceOf[RelationT]
          .schema.v.map { case (s, t) =>
          renamings.getOrElse(s, s) -> t
        }))

      def eval(): RelationV = {
        val schema = t.schema
        RelationV(schema, r.eval().tuples.map(tup =>
          TupleV(schema, tup.attrs.map { case (s, v) =>
            renamings.getOrElse(s, s) -> v
          })))
      }
    }
    case class RenameTup(te: Expr[TupleV],
                         renamings: Map[String, String])        extends Op[TupleV] {
      override val t =
        TupleT(SchemaV(te.t.asInstanceOf[TupleT]
          .schema.v.map { case (k, t) => renamings.getOrElse(k, k) -> t }))

      def eval(): TupleV =
        TupleV(t.schema, te.eval().attrs
          .map { case (k, v) => renamings.getOrElse(k, k) -> v })
    }
    case class Restrict(r: Expr[RelationV],
                        cond: Expr[BooleanV])                   extends Op[RelationV] {
      override val t = r.t.asInstanceOf[RelationT]

      def eval(): RelationV = {
        val rel = r.eval()
        // Both maps are saved so the tuple's attribute names, which shadow variables of the same
        // name, disappear again once filtering ends.
        val varDefs0 = varDefs
        val varVals0 = varVals
        varDefs = varDefs ++ rel.schema.v
        val tuples = rel.tuples.filter(tv => {
          // The current tuple's values overwrite those of the previous tuple, and cond then reads
          // them through variable references.
          varVals = varVals ++ tv.attrs
          cond.eval().v
        })
        varDefs = varDefs0
        varVals = varVals0
        RelationV(rel.schema, tuples)
      }
    }

    case class TupleInRelation(tup: Expr[TupleV],
                               rel: Expr[RelationV])            extends Op[BooleanV] {
      override val t = BooleanT

      def eval(): BooleanV = {
        // The tuple is evaluated before the relation; membership uses structural equality, so
        // schema and every attribute value must match.
        val tupEv = tup.eval()
        BooleanV(rel.eval().tuples.contains(tupEv))
      }
    }
    case class RelationInRelation(r1: Expr[RelationV],
                                  r2: Expr[RelationV])          extends Op[BooleanV] {
      override val t = BooleanT

      /**
       * Subset test, so an empty r1 is in any relation.
       */
      def eval(): BooleanV = BooleanV(r1.eval().tuples.subsetOf(r2.eval().tuples))
    }

    case class Union(r1: Expr[RelationV],
                     r2: Expr[RelationV])                       extends Op[RelationV] {
      /**
       * The heading comes from r1 alone, and Set ++ drops tuples present in both operands.
       */
      override val t = r1.t.asInstanceOf[RelationT]

      def eval(): RelationV = {
        val rel1 = r1.eval()
        val rel2 = r2.eval()
        RelationV(rel1.schema, rel1.tuples ++ rel2.tuples)
      }
    }
    case class NaryUnion(rs: List[Expr[RelationV]])             extends Op[RelationV] {
      /**
       * rs.head is read at construction, so an empty list throws there, before eval.
       */
      override val t = rs.head.t.asInstanceOf[RelationT]

      def eval(): RelationV = {
        val rels = rs.map(_.eval())
        RelationV(rels.head.schema, rels.flatMap(_.tuples).toSet)
      }
    }
    case class UnionWithTuple(r: Expr[RelationV],
                              tup: Expr[TupleV])                extends Op[RelationV] {
      override val t = r.t.asInstanceOf[RelationT]

      def eval(): RelationV = {
        val rel1 = r.eval()
        val tup1 = tup.eval()
        // Adding a tuple already present leaves the relation unchanged.
        RelationV(rel1.schema, rel1.tuples + tup1)
      }
    }
    case class Intersect(r1: Expr[RelationV],
                         r2: Expr[RelationV])                   extends Op[RelationV] {
      override val t = r1.t.asInstanceOf[RelationT]

      def eval(): RelationV = {
        val rel1 = r1.eval()
        val rel2 = r2.eval()
        // The Set rel2.tuples serves as the membership predicate.
        RelationV(rel1.schema, rel1.tuples.filter(rel2.tuples))
      }
    }

    case class Minus(r1: Expr[RelationV],
                     r2: Expr[RelationV])                       extends Op[RelationV] {
      override val t = r1.t.asInstanceOf[RelationT]

      def eval(): RelationV = {
        val rel1 = r1.eval()
        val rel2 = r2.eval()
        RelationV(rel1.schema, rel1.tuples.filterNot(rel2.tuples))
      }
    }
    case class SemiMinus(r1: Expr[RelationV],
                         r2: Expr[RelationV])                   extends Op[RelationV] {
      override val t = r1.t.asInstanceOf[RelationT]

      def eval(): RelationV = {
        val rel1 = r1.eval()
        val rel2 = r2.eval()
        // A tuple of rel1 is dropped when some tuple of rel2 agrees with it on every shared
        // attribute.
        val commonAttrNames = rel1.schema.v.keySet intersect rel2.schema.v.keySet
        // With no shared attributes, the result is rel1 when rel2 is empty, and empty otherwise.
        val tuples = rel1.tuples.filterNot(t1 => {
          val t1CommonAttrs = t1.attrs.filterKeys(commonAttrNames)
          rel2.tuples.exists(_.attrs.filterKeys(commonAttrNames) == t1CommonAttrs)
        })
        RelationV(rel1.schema, tuples)
      }
    }
    case class Join(r1: Expr[RelationV], r2: Expr[RelationV]) extends Op[RelationV] {
      override val t =
        RelationT(SchemaV(r1.t.asInstanceOf[RelationT].schema.v ++
          r2.t.asInstanceOf[RelationT].schema.v))

      def eval(): RelationV = {
        val rel1 = r1.eval()
        val rel2 = r2.eval()
        // For a shared attribute name, rel2's type is the one kept in the heading.
        val schema = SchemaV(rel1.schema.v ++ rel2.schema.v)
        val commonAttrNames = rel1.schema.v.keySet intersect rel2.schema.v.keySet
        // Tuples pair up when they agree on every shared attribute: r1 {(a=1,b=2)} with r2
        // {(b=2,c=3),(b=4,c=5)} gives {(a=1,b=2,c=3)}.
        val tuples = if (commonAttrNames.nonEmpty) {
          rel1.tuples.flatMap(t1 => {
            val t1CommonAttrs = t1.attrs.filterKeys(commonAttrNames)
            rel2.tuples
              .filter(_.attrs.filterKeys(commonAttrNames) == t1CommonAttrs)
              .map(t2 => TupleV(schema, t1.attrs ++ t2.attrs))
          })
        } else {
          // Without shared attributes every pair combines, giving |r1| × |r2| tuples.
          rel1.tuples.flatMap(t1 => rel2.tuples.map(t2 => TupleV(schema, t1.attrs ++ t2.attrs)))
        }
        RelationV(schema, tuples)
      }
    }
    case class SemiJoin(r1: Expr[RelationV], r2: Expr[RelationV]) extends Op[RelationV] {
      override val t = r1.t.asInstanceOf[RelationT]

      def eval(): RelationV = {
        val rel1 = r1.eval()
        val rel2 = r2.eval()
        // A tuple of rel1 is kept when some tuple of rel2 agrees with it on every shared
        // attribute.
        val commonAttrNames = rel1.schema.v.keySet intersect rel2.schema.v.keySet
        // With no shared attributes, the result is rel1 when rel2 has a tuple, and empty otherwise.
        val tuples = rel1.tuples.filter(t1 => {
          val t1CommonAttrs = t1.attrs.filterKeys(commonAttrNames)
          rel2.tuples.exists(_.attrs.filterKeys(commonAttrNames) == t1CommonAttrs)
        })
        RelationV(rel1.schema, tuples)
      }
    }
    // Nests the attributes in from into one relation-valued attribute named to, one output tuple
    // per distinct combination of the remaining attributes.
    case class Group(r: Expr[RelationV],
                     from: Set[String],
                     to: String)                            extends Op[RelationV] {
      override val t = {
        val oldSchema = r.t.asInstanceOf[RelationT].schema
        val groupedAttr = RelationT(SchemaV(oldSchema.v.filterKeys(from)))
        // If to equals a remaining attribute name, the nested relation replaces that attribute.
        RelationT(SchemaV(oldSchema.v -- from + (to -> groupedAttr)))
      }

      def eval(): RelationV = {
        val rel = r.eval()

        val newAttrSchema = SchemaV(rel.schema.v.filterKeys(from))
        val remainingOldAttrsSchemaMap = rel.schema.v -- from
        val schema = SchemaV(remainingOldAttrsSchemaMap + (to -> RelationT(newAttrSchema)))

        // Groups on the attributes not in from: (a,b) tuples {(1,x),(1,y),(2,z)} grouped on {b} as
        // g give {(a=1,g={(b=x),(b=y)}),(a=2,g={(b=z)})}. An empty input yields no groups, so no
        // output tuple holds an empty inner relation.
        val groupedMap = rel.tuples.groupBy(tup => tup.attrs.filterKeys(remainingOldAttrsSchemaMap.keySet))
        val tuples = groupedMap.map { case (attrs, newAttrValue) =>
          val newAttrValueWithoutNonGroupedAttrs = RelationV(newAttrSchema,
            newAttrValue.map(tup => TupleV(newAttrSchema, tup.attrs.filterKeys(from))))
          TupleV(schema, attrs + (to -> newAttrValueWithoutNonGroupedAttrs))
        }.toSet
        RelationV(schema, tuples)
      }
    }
    // Flattens the relation-valued attribute from, one output tuple per inner tuple, so an outer
    // tuple whose inner relation is empty produces nothing.
    case class UnGroup(r: Expr[RelationV], from: String)    extends Op[RelationV] {
      override val t = {
        val oldSchema = r.t.asInstanceOf[RelationT].schema
        val groupedAttr = oldSchema.v(from).asInstanceOf[RelationT]
        RelationT(SchemaV(oldSchema.v - from ++ groupedAttr.schema.v))
      }

      def eval(): RelationV = {
        val rel = r.eval()

        val newAttrsSchema = rel.schema.v(from).asInstanceOf[RelationT].schema
        val remainingOldAttrsSchemaMap = rel.schema.v - from
        val schema = SchemaV(remainingOldAttrsSchemaMap ++ newAttrsSchema.v)

        val tuples = rel.tuples.flatMap(tv =>
          tv.attrs(from).asInstanceOf[RelationV].tuples.map(tvFromGroupedAttr =>
            TupleV(schema, tv.attrs - from ++ tvFromGroupedAttr.attrs)))
        RelationV(schema, tuples)
      }
    }
}
