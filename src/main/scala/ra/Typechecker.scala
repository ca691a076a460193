/*
 * Converts a parsed program from the AST form into the typed RT form, and rejects ill-typed input
 * with a TypecheckerException. typecheck calls RT.init and then passes each instruction to
 * instrConv, which sends statements to stmtConv and expressions to exprConv. exprConv hands
 * literals to valueConv and operators to opConv, and typeConv handles type annotations; these
 * methods recurse into one another. The pass shares two mutable maps in RT: varDefs holds each
 * variable's type, and varVals holds a schema value for schema variables and a null placeholder
 * for others. Statements must therefore be converted in program order so that later references
 * resolve. Each operator's RT node is chosen from its operand types, with Int2Double or ToString
 * inserted where mixed operands are accepted.
 */
package ra

import scala.collection.immutable
import ra.AST._

object Typechecker {

  import ra.RT.{Type => TypeRA, Restrict => RestrictRA, Union => UnionRA, Minus => MinusRA, Intersect => IntersectRA, _}

  /**
   * This is the only exception type that typecheck lets escape, because every failure inside the
   * conversion is rewrapped into it.
   */
  class TypecheckerException(msg: String) extends Exception(msg)
  
  /**
   * Placeholder stored in RT.varVals for variables whose value is not known at check time. The
   * VarRef case of exprConv checks only that the key exists, not what it holds.
   */
  val dummyVal: Val = null

  // throws TypecheckerException!
  def error(msg: String) = throw new TypecheckerException(msg)

  /**
   * Any Throwable raised during conversion, including a failed cast, is rethrown as a
   * TypecheckerException with its message, or with its toString when the message is null, so
   * callers handle one exception type.
   */
  def typecheck(astProgram: AST.Program): RT.Program = try {
    // RT.init is called before any conversion because the converters read and write RT.varDefs and
    // RT.varVals.
    RT.init()
    // Instructions are converted left to right, so a definition is recorded before a later
    // instruction refers to it.
    Program(astProgram.instructions.map(instrConv(_)))
  } catch {
    case e: Throwable => throw new TypecheckerException(if(e.getMessage != null) e.getMessage else e.toString)
  }

  // converters
  def instrConv(astInstr: AST.Instruction): RT.Instruction[_] =
    astInstr match {
      case s: AST.Stmt => stmtConv(s)
      case e: AST.Expr => exprConv(e)
    }

  /**
   * Converts one statement and records its effect in RT.varDefs and RT.varVals so that later
   * exprConv calls see the variable. In each branch the checks run before anything is saved, so a
   * rejected statement leaves both maps unchanged.
   */
  def stmtConv(astStmt: AST.Stmt): RT.Stmt = {

    // A name that already has a type is an error; redefinition never shadows the earlier variable.
    def checkRedef(n: String) =
      if(RT.varDefs.get(n) nonEmpty) error("Variable " + n + " is already defined")

    // The types must be exactly equal, and no Int2Double conversion is inserted here.
    def checkTypeCompat(exprT: TypeRA, varT: TypeRA) =
      if(exprT != varT) error("Expression of type " + exprT + " cannot be assigned to a variable of type " + varT)

    // Adds or overwrites the type entry; callers run checkRedef first when the name must be new.
    def saveType(n: String, t: TypeRA) =
      RT.varDefs += n -> t

    // Storing any entry marks the variable as initialized. A schema literal is stored as it is,
    // and a schema variable is resolved to the value already stored under its name, so typeConv
    // and relation literals can later read a concrete SchemaV. For example, after s = {a: Int},
    // the statement t = s stores that same SchemaV under t. Any other expression stores dummyVal.
    def saveVal(n: String, e: Expr[_ <: Val]) =
      RT.varVals += n -> (e match {
        case s: SchemaV => s
        case s: SchemaVarRef => RT.varVals(s.name)
        case _ => dummyVal
      })

    astStmt match {

      case VarDefOptInit(n, optType, optInit) =>

        // The declared type and the initializer are both converted before the checks, so errors
        // inside them are reported first.
        val optTypeRA = optType.map(typeConv(_))
        val optInitRA = optInit.map(exprConv(_))

        (optTypeRA, optInitRA) match {

          // The initializer's type is checked against the declared type before the redefinition
          // check.
          case (Some(t), Some(e)) =>
            checkTypeCompat(e.t, t)
            checkRedef(n)
            saveType(n, t); saveVal(n, e)
            VarDefInit(n, t, e)

          // With a type but no value, the variable gets no varVals entry, so referring to it fails
          // with "not initialized" until an assignment stores a value.
          case (Some(t), None) =>
            checkRedef(n)
            saveType(n, t)
            VarDef(n, t)

          // With no declared type, the type is taken from the converted initializer.
          case (None, Some(e)) =>
            checkRedef(n)
            saveType(n, e.t); saveVal(n, e)
            VarDefInit(n, e.t, e)

          case (None, None) =>
            error("Incomplete definition of variable " + n + " (type or/and init. value required)")
        }

      // Assigning to an unknown name acts as an implicit definition with the expression's type and
      // yields a VarDefInit. Assigning to a known name requires matching types and replaces the
      // value entry, which also initializes a variable that was declared without a value.
      case AST.Assign(n, astExpr) =>
        val e = exprConv(astExpr)
        RT.varDefs.get(n) match {
          case Some(t) =>
            checkTypeCompat(e.t, t)
            saveVal(n, e)
            RT.Assign(n, e)
          case None =>
            saveType(n, e.t); saveVal(n, e)
            VarDefInit(n, e.t, e)
        }

      case AST.EmptyStmt => RT.EmptyStmt
    }

  }

  /**
   * Returns an RT expression whose t field gives its static type; valueConv, opConv and typeConv
   * all call back into this method.
   */
  def exprConv(astExpr: AST.Expr): Expr[_ <: Val] = astExpr match {
    case v: Value => valueConv(v)
    case op: AST.Op => opConv(op)

    // A reference is valid only if the name has a type in varDefs and an entry in varVals. The
    // Restrict case adds both kinds of entry for attribute names while its condition is converted.
    case VarRef(name) =>

      val t = RT.varDefs.get(name) match {
        case None => error("Name " + name + " is not known")
        case Some(x) => x
      }

      if(RT.varVals.get(name) isEmpty)
        error("Variable " + name + " is not initialized")

      // return the specific VarRef object, according to the type
      t match {
        // For example, an IntT variable becomes IntVarRef, while every TupleT or RelationT,
        // whatever its schema, maps to a single class per kind.
        case IntT => IntVarRef(name)
        case StringT => StringVarRef(name)
        case BooleanT => BooleanVarRef(name)
        case DoubleT => DoubleVarRef(name)

        case SchemaT => SchemaVarRef(name)

        case _: TupleT => TupleVarRef(name)
        case _: RelationT => RelationVarRef(name)
      }
  }

  def valueConv(astVal: AST.Value): RT.Val = {

    astVal match {
      case AST.IntV(value) => RT.IntV(value.toInt)
      case AST.StringV(value) => RT.StringV(value)
      case AST.BooleanV(value) => RT.BooleanV(value.toBoolean)
      case AST.DoubleV(value) => RT.DoubleV(value.toDouble)

      case AST.SchemaV(attrs) =>
        val attrList: immutable.Seq[(AttrName, AST.Type)] = attrs
        // Duplicate names are found by comparing sizes, because toMap keeps one entry per name:
        // {a: Int, a: String} gives a map of size 1 against a list of size 2.
        val attrMap: Map[AttrName, TypeRA] = attrList.map{case (n, t) => (n, typeConv(t))}.toMap
        // check uniqueness of attribute names
        if(attrMap.size < attrList.size)
          error("Attribute names in schema must be unique")
        RT.SchemaV(attrMap)

      case AST.TupleV(attrs) =>
        val attrList: immutable.Seq[(AttrName, AST.Expr)] = attrs
        // Each attribute expression is converted first, so the check below can reject any
        // converted node that is not a Val.
        val attrMap: Map[AttrName, Expr[_ <: Val]] = attrList.map{case (n, e) => (n, exprConv(e))}.toMap
        // check uniqueness of attribute names
        if(attrMap.size < attrList.size)
          error("Attributes in tuple must be unique")
        // check that values are literals (not expressions)
        if(! (attrMap.values forall (_.isInstanceOf[Val])) )
          error("Values of attributes must be literals (not expressions)")
        // The tuple's schema is derived from the literal types; for example, (a = 1, b = "x") gets
        // the schema a -> IntT, b -> StringT.
        val schema = SchemaV(attrMap.map{case (n, e) => (n, e.t)})
        // This cast relies on the forall test above, which already confirmed that every value is a
        // Val.
        TupleV(schema, attrMap.asInstanceOf[Map[AttrName, Val]])

      case AST.RelationV(opSchema, tuples) =>

        // convert and do type checking
        val rtOpSchema: Option[SchemaV] =
          // The optional explicit schema may be a literal or a schema variable; a variable is
          // resolved through varVals to the SchemaV that saveVal stored.
          opSchema map exprConv map {
            case s: SchemaV => s
            case s: SchemaVarRef =>
              RT.varVals(s.name).asInstanceOf[SchemaV]
            case x => error("Schema expected, but an expression of type " + x.t + " found")
          }
        // Each tuple expression must convert to a TupleV literal.
        val rtTuples: List[TupleV] = tuples map exprConv map {
          case t: TupleV => t
          case x => error("Tuple expected, but an expression of type " + x.t + " found")
        }

        // check that schema is specified if tuple list is empty
        if(rtTuples.isEmpty && rtOpSchema.isEmpty)
          error("Schema must be specified if tuple list is empty")

        if(rtTuples nonEmpty) {
          // all tuples must have the same schema
          if(!(rtTuples.tail forall (_.schema == rtTuples.head.schema)))
            error("All tuples must have the same schema")

          // if schema is specified explicitly, it must be the same as the schema of tuples
          if(rtOpSchema isDefined)
            if(rtTuples.head.schema != rtOpSchema.get)
              error("Shemas of tuples must be the same as the specified schema of the relation")
        }

        // check uniqueness of tuples (relation is a set)
        var rtTuplesSet = rtTuples.toSet
        // Duplicates are detected by set size: three tuples of which two are equal give a set of
        // size 2 and fail.
        if(rtTuplesSet.size < rtTuples.size)
          error("Tuples in relation must be unique")

        // if explicit schema is specified, then use it, otherwise infer from tuples

        val schema = if(rtOpSchema isDefined) rtOpSchema.get else rtTuples.head.schema

        // The set is stored, so the relation holds each tuple once.
        RelationV(schema, rtTuplesSet)

      // TableDee has an empty schema and exactly one empty tuple; TableDum has an empty schema and
      // no tuples.
      case TableDeeV => RelationV(SchemaV(Map.empty), Set(TupleV(SchemaV(Map.empty), Map.empty)))
      case TableDumV => RelationV(SchemaV(Map.empty), Set.empty)

    }
  }

  /**
   * Tuple and relation types carry a schema expression, which is converted with exprConv and must
   * be a schema literal or a schema variable.
   */
  def typeConv(astType: AST.Type): TypeRA = astType match {
    case AST.IntT => RT.IntT
    case AST.StringT => RT.StringT
    case AST.BooleanT => RT.BooleanT
    case AST.DoubleT => RT.DoubleT

    case AST.SchemaT => RT.SchemaT

    case AST.TupleT(schema) =>
      // A schema variable is resolved to the value stored by saveVal, as in a relation literal.
      exprConv(schema) match {
        case s: SchemaV => RT.TupleT(s)
        case s: SchemaVarRef => RT.TupleT(RT.varVals(s.name).asInstanceOf[SchemaV])
        case _ => error("Schema expected")
    }
    case AST.RelationT(schema) =>
      // The schema is resolved the same way as for tuple types; because the schema expression goes
      // through exprConv, an uninitialized schema variable fails there.
      exprConv(schema) match {
        case s: SchemaV => RT.RelationT(s)
        case s: SchemaVarRef => RT.RelationT(RT.varVals(s.name).asInstanceOf[SchemaV])
        case _ => error("Schema expected")
    }

  }

  /**
   * Each operator converts its operands first and then matches on their static types to pick a
   * concrete RT node; any type combination without a case raises an error that names the operator.
   */
  def opConv(astOp: AST.Op): Op[_ <: Val] = astOp match {
    // arithmetic
    case Add(ae1, ae2) =>
      val e1 = exprConv(ae1)
      val e2 = exprConv(ae2)
      (e1.t, e2.t) match {
        // An Int paired with a Double is widened with Int2Double, and a String on either side
        // turns the other numeric operand into text with ToString. For example, 1 + "a" becomes
        // StringConcat(ToString(1), "a"), and 1 + 2.5 becomes DoubleAdd(Int2Double(1), 2.5).
        case (IntT, IntT) => IntAdd(e1, e2)
        case (IntT, DoubleT) => DoubleAdd(Int2Double(e1), e2)
        case (IntT, StringT) => StringConcat(ToString(e1), e2)
        case (DoubleT, DoubleT) => DoubleAdd(e1, e2)
        case (DoubleT, IntT) => DoubleAdd(e1, Int2Double(e2))
        case (DoubleT, StringT) => StringConcat(ToString(e1), e2)
        case (StringT, StringT) => StringConcat(e1, e2)
        case (StringT, IntT) => StringConcat(e1, ToString(e2))
        case (StringT, DoubleT) => StringConcat(e1, ToString(e2))
        case _ => error("Addition requires two numerical (Int or Double), or two String, or String and numerical operands")
      }

    case Sub(ae1, ae2) =>
      val e1 = exprConv(ae1)
      val e2 = exprConv(ae2)
      (e1.t, e2.t) match {
        // Subtraction uses the same numeric widening as Add but has no String form.
        case (IntT, IntT) => IntSub(e1, e2)
        case (IntT, DoubleT) => DoubleSub(Int2Double(e1), e2)
        case (DoubleT, DoubleT) => DoubleSub(e1, e2)
        case (DoubleT, IntT) => DoubleSub(e1, Int2Double(e2))
        case _ => error("Subtraction requires two numerical (Int or Double) operands")
      }

    case Mul(ae1, ae2) =>
      val e1 = exprConv(ae1)
      val e2 = exprConv(ae2)
      (e1.t, e2.t) match {
        case (IntT, IntT) => IntMul(e1, e2)
        case (IntT, DoubleT) => DoubleMul(Int2Double(e1), e2)
        case (DoubleT, DoubleT) => DoubleMul(e1, e2)
        case (DoubleT, IntT) => DoubleMul(e1, Int2Double(e2))
        case _ => error("Multiplication requires two numerical (Int or Double) operands")
      }

    case Div(ae1, ae2) =>
      val e1 = exprConv(ae1)
      val e2 = exprConv(ae2)
      (e1.t, e2.t) match {
        // Two Ints produce IntDiv, a node separate from DoubleDiv; only a Double operand moves the
        // division to DoubleDiv.
        case (IntT, IntT) => IntDiv(e1, e2)
        case (IntT, DoubleT) => DoubleDiv(Int2Double(e1), e2)
        case (DoubleT, DoubleT) => DoubleDiv(e1, e2)
        case (DoubleT, IntT) => DoubleDiv(e1, Int2Double(e2))
        case _ => error("Division requires two numerical (Int or Double) operands")
      }

    // Boolean
    case AST.Or(ae1, ae2) =>
      val e1 = exprConv(ae1)
      val e2 = exprConv(ae2)
      (e1.t, e2.t) match {
        // The boolean operators accept only BooleanT operands and apply no conversion.
        case (BooleanT, BooleanT) => Or(e1, e2)
        case _ => error("'Or' operator requires two boolean operands")
      }

    case AST.Xor(ae1, ae2) =>
      val e1 = exprConv(ae1)
      val e2 = exprConv(ae2)
      (e1.t, e2.t) match {
        case (BooleanT, BooleanT) => Xor(e1, e2)
        case _ => error("'Xor' operator requires two boolean operands")
      }

    case AST.And(ae1, ae2) =>
      val e1 = exprConv(ae1)
      val e2 = exprConv(ae2)
      (e1.t, e2.t) match {
        case (BooleanT, BooleanT) => And(e1, e2)
        case _ => error("'And' operator requires two boolean operands")
      }

    case AST.Not(astExpr) =>
      val exp = exprConv(astExpr)
      exp.t match {
        case BooleanT => Not(exp)
        case _ => error("'Not' operator requires a boolean operand")
      }

    // comparison
    case Compare(astExp1, op, astExp2) =>
      val exp1 = exprConv(astExp1)
      val exp2 = exprConv(astExp2)
      val type1 = exp1.t
      val type2 = exp2.t
      (type1, op, type2) match {
        // Case order matters. The mixed Int/Double EQ and NE cases come before the generic ones,
        // so 1 == 1.0 becomes EQ(Int2Double(1), 1.0). The generic EQ and NE cases accept any pair
        // of types, such as a String and an Int. Ordering operators accept only numeric pairs, and
        // IN accepts only a tuple or relation on the left with a relation on the right.
        case (IntT, AST.LE, IntT) => IntLE(exp1, exp2)
        case (IntT, AST.LE, DoubleT) => DoubleLE(Int2Double(exp1), exp2)
        case (IntT, AST.LT, IntT) => IntLT(exp1, exp2)
        case (IntT, AST.LT, DoubleT) => DoubleLT(Int2Double(exp1), exp2)
        case (IntT, AST.GT, IntT) => IntGT(exp1, exp2)
        case (IntT, AST.GT, DoubleT) => DoubleGT(Int2Double(exp1), exp2)
        case (IntT, AST.GE, IntT) => IntGE(exp1, exp2)
        case (IntT, AST.GE, DoubleT) => DoubleGE(Int2Double(exp1), exp2)
        case (DoubleT, AST.LE, DoubleT) => DoubleLE(exp1, exp2)
        case (DoubleT, AST.LE, IntT) => DoubleLE(exp1, Int2Double(exp2))
        case (DoubleT, AST.LT, DoubleT) => DoubleLT(exp1, exp2)
        case (DoubleT, AST.LT, IntT) => DoubleLT(exp1, Int2Double(exp2))
        case (DoubleT, AST.GT, DoubleT) => DoubleGT(exp1, exp2)
        case (DoubleT, AST.GT, IntT) => DoubleGT(exp1, Int2Double(exp2))
        case (DoubleT, AST.GE, DoubleT) => DoubleGE(exp1, exp2)
        case (DoubleT, AST.GE, IntT) => DoubleGE(exp1, Int2Double(exp2))
        case (IntT, AST.EQ, DoubleT) => EQ(Int2Double(exp1), exp2)
        case (DoubleT, AST.EQ, IntT) => EQ(exp1, Int2Double(exp2))
        case (IntT, AST.NE, DoubleT) => NE(Int2Double(exp1), exp2)
        case (DoubleT, AST.NE, IntT) => NE(exp1, Int2Double(exp2))
        case (_, AST.EQ, _) => EQ(exp1, exp2)
        case (_, AST.NE, _) => NE(exp1, exp2)
        case (_: TupleT, AST.IN, _: RelationT) => TupleInRelation(exp1, exp2)
        case (_: RelationT, AST.IN, _: RelationT) => RelationInRelation(exp1, exp2)
        case _ => error("Operator " + op + " is not defined for types " + type1 + " and " + type2)
      }

    // relational
    case Project(rel, attrs) =>
      val rtExpr = exprConv(rel)
      val attrsList: List[AttrName] = attrs

      // Some utility code
      def checkAttrs(schema: SchemaV, attrs: List[AttrName]) = {
        val attrSet = attrs.toSet
        if(attrSet.size < attrs.size)
          error("Elements in list " + attrs.mkString("{", ",", "}") + " are not unique")
        if(attrSet exists (attr => !schema.v.keySet(attr)))
          error("Not all names in the list " + attrs.mkString("{", ",", "}") + " are names of attributes")
        attrSet
      }

      // Tuples and relations are projected with the same attribute checks.
      rtExpr.t match {
        case TupleT(schema) => ProjectTup(rtExpr, checkAttrs(schema, attrsList))
        case RelationT(schema) => ProjectRel(rtExpr, checkAttrs(schema, attrsList))
        case t => error("Project operation is not defined for type " + t)
      }

    case Restrict(rel, cond) =>
      // The condition is converted in a scope where each attribute of the relation's schema is a
      // variable of its attribute type holding dummyVal. This lets a condition such as a > 3
      // typecheck against attribute a.
      val rtExpr = exprConv(rel)
      val relType = rtExpr.t match {
        case t: RelationT => t
        case t => error("Restrict operation is not defined for type " + t)
      }
      val schema = relType.schema
      // Add schema to varDefs
      val varDefs0 = RT.varDefs  // save varDefs
      val varVals0 = RT.varVals  // save varVals
      RT.varDefs ++= schema.v    // append varDefs
      RT.varVals ++= schema.v.map { case (n, t) => (n, dummyVal) }  // append varVals
      val rtCond = exprConv(cond)               // typecheck and convert the condition
      if (rtCond.t != BooleanT)
        error("Restriction condition must be of type Boolean")
      // Restore varDefs and varVals
      RT.varDefs = varDefs0
      RT.varVals = varVals0
      RestrictRA(rtExpr, rtCond)

    case Rename(rel, renamings) =>
      val rtExpr = exprConv(rel)
      val renamingsList: List[Renaming] = renamings

      // Some utility code
      def checkRenamings(schema: SchemaV, renamings: List[Renaming]) = {
        def check(c: Boolean) = if(!c) error("Multiple renamings of the same name are not allowed")
        val map = renamings.map(ren => ren.from -> ren.to).toMap
        check(map.size == renamingsList.size)
        if(! (map.keySet subsetOf schema.v.keySet))
          error("Names in renamings must be valid attribute names")
        if(! (map.values.toSet.size == renamingsList.size))
          error("Target names in renamings must be unique")
        if(map.values exists (schema.v.keySet -- map.keySet))
          error("Target names must not contain old unrenamed attribute names")
        map
      }

      // Tuples and relations are renamed with the same checks.
      rtExpr.t match {
        case TupleT(schema) => RenameTup(rtExpr, checkRenamings(schema, renamingsList))
        case RelationT(schema) => RenameRel(rtExpr, checkRenamings(schema, renamingsList))
        case t => error("Rename operation is not defined for type " + t)
      }

    case AST.Group(rel, grouping) =>

      val rtExpr = exprConv(rel)
      val relType = rtExpr.t match {
        case t: RelationT => t
        case t => error("Group operation is not defined for type " + t)
      }
      val schema = relType.schema

      // The grouped attributes must be distinct and present in the schema. The target name may
      // reuse a grouped name but not an attribute outside the group: on {a, b, c}, grouping {b, c}
      // as b is accepted and grouping it as a is rejected.
      val fromSet = grouping.from.toSet
      if(fromSet.size < grouping.from.size)
        error("Attributes in grouping not unique")
      if(! (fromSet subsetOf schema.v.keySet))
        error("Not all names in the list " + grouping.from.mkString("{", ",", "}") + " are names of attributes")
      if((schema.v.keySet contains grouping.to) && ! (fromSet contains grouping.to))
        error("Cannot use " + grouping.to + " as a target name in grouping")

      RT.Group(rtExpr, fromSet, grouping.to)

    case AST.UnGroup(rel, attrName) =>
      val rtExpr = exprConv(rel)
      val relType = rtExpr.t match {
        case t: RelationT => t
        case t => error("UnGroup operation is not defined for type " + t)
      }
      val schema = relType.schema
      // The attribute must exist and be relation-valued. Its inner attribute names must not clash
      // with the outer attributes other than itself; for example, ungrouping r with inner schema
      // {x} from {a, r} fails only if x is a.
      val attrType = schema.v.get(attrName) match {
        case Some(t) => t
        case None => error("Relation does not contain attribute " + attrName)
      }
      val attrSchema = attrType match {
        case t: RelationT => t.schema
        case _ => error("The ungroup attribute must be of type Relation")
      }
      if(attrSchema.v.keySet exists (schema.v.keySet - attrName))
        error("Relation already contains an attribute with the same name as one of the new " +
          "attributes coming from the the attribute to be ungrouped")

      RT.UnGroup(rtExpr, attrName)

    case AST.Join(ae1, ae2) =>
      val exp1 = exprConv(ae1)
      val exp2 = exprConv(ae2)
      (exp1.t, exp2.t) match {
        case (RelationT(schema1), RelationT(schema2)) =>
          // Attributes that share a name must have equal types in both schemas; schemas with no
          // shared names pass this check.
          val commonAttrNames = schema1.v.keySet intersect schema2.v.keySet
          if(commonAttrNames exists (n => schema1.v(n) != schema2.v(n)))
            error("For Join operation, attributes with same name must also have the same type")
          RT.Join(exp1, exp2)
        case (x, y) => error("Join operation is not defined for types " + x + " and " + y)
      }

    case AST.SemiJoin(ae1, ae2) =>
      val exp1 = exprConv(ae1)
      val exp2 = exprConv(ae2)
      (exp1.t, exp2.t) match {
        case (RelationT(schema1), RelationT(schema2)) =>
          // This is the same shared-attribute type check as Join.
          val commonAttrNames = schema1.v.keySet intersect schema2.v.keySet
          if(commonAttrNames exists (n => schema1.v(n) != schema2.v(n)))
            error("For SemiJoin operation, attributes with same name must also have the same type")
          RT.SemiJoin(exp1, exp2)
        case (x, y) => error("SemiJoin operation is not defined for types " + x + " and " + y)
      }

    case AST.SemiMinus(ae1, ae2) =>
      val exp1 = exprConv(ae1)
      val exp2 = exprConv(ae2)
      (exp1.t, exp2.t) match {
        case (RelationT(schema1), RelationT(schema2)) =>
          // This is the same shared-attribute type check as Join.
          val commonAttrNames = schema1.v.keySet intersect schema2.v.keySet
          if(commonAttrNames exists (n => schema1.v(n) != schema2.v(n)))
            error("For SemiMinus operation, attributes with same name must also have the same type")
          RT.SemiMinus(exp1, exp2)
        case (x, y) => error("SemiMinus operation is not defined for types " + x + " and " + y)
      }

    case Union(ae1, ae2) =>
      val exp1 = exprConv(ae1)
      val exp2 = exprConv(ae2)
      (exp1.t, exp2.t) match {
        case (RelationT(schema1), RelationT(schema2)) =>
          // Both schemas must be fully equal. A relation can also be combined with a tuple of the
          // same schema, but only with the relation on the left.
          if(schema1 != schema2)
            error("For Union operation, relations must have equal schemas")
          UnionRA(exp1, exp2)
        case (RelationT(schema1), TupleT(schema2)) =>
          if(schema1 != schema2)
            error("For Union operation, relation and tuple must have equal schemas")
          UnionWithTuple(exp1, exp2)
        case (x, y) => error("Union operation is not defined for types " + x + " and " + y)
      }

    case Intersect(ae1, ae2) =>
      val exp1 = exprConv(ae1)
      val exp2 = exprConv(ae2)
      (exp1.t, exp2.t) match {
        case (RelationT(schema1), RelationT(schema2)) =>
          // This requires whole-schema equality, unlike Join, which compares only the shared
          // names.
          if(schema1 != schema2)
            error("For Intersect operation, relations must have equal schemas")
          IntersectRA(exp1, exp2)
        case (x, y) => error("Intersect operation is not defined for types " + x + " and " + y)
      }

    case Minus(ae1, ae2) =>
      val exp1 = exprConv(ae1)
      val exp2 = exprConv(ae2)
      (exp1.t, exp2.t) match {
        case (RelationT(schema1), RelationT(schema2)) =>
          // As with Intersect, both schemas must be fully equal.
          if(schema1 != schema2)
            error("For Minus operation, relations must have equal schemas")
          MinusRA(exp1, exp2)
        case (x, y) => error("Minus operation is not defined for types " + x + " and " + y)
      }

    case AST.NaryUnion(exprList) =>
      // An empty list is rejected before conversion, which guarantees that head and tail exist
      // below.
      if(exprList.isEmpty)
        error("NaryUnion requires at least one operand")
      val rtExprList = exprList map exprConv
      if(!(rtExprList forall (_.t.isInstanceOf[RelationT])))
        error("NaryUnion requires operands of type Relation")
      // Each operand's full type is compared with the first operand's type, so relations whose
      // schemas differ in even one attribute type fail.
      if(rtExprList.tail exists (_.t != rtExprList.head.t))
        error("For NaryUnion operation, all operands must have the same schema")
      RT.NaryUnion(rtExprList)

  }
}
