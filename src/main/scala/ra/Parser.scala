/*
 * Turns source text into a relational-algebra program tree, built from combinators that a parser
 * library base supplies. `parse` runs `program` over the whole input, and a failure becomes a
 * `ParserException`. A program is a list of statements or expressions, each ended by a semicolon,
 * a line break or the end of input. Precedence runs from or/xor, through and, comparisons,
 * `+`/`-`, `*`/`/` and binary relational operators, down to terms with chained postfix operators.
 * Names are checked against `reserved` so that keywords fall through to the literal and builtin
 * parsers.
 */
package ra

import com.labun.parsing.v7.MyParserLib

object Parser extends MyParserLib {
  class ParserException(msg: String) extends Exception(msg)

  import AST._

  /**
   * Whitespace, line comments starting with `//`, `--` or `#`, and block comments are combined
   * below into one repeated pattern that is skipped between tokens.
   */
  val simpleWhiteSpace = """(\s+)"""
  val lineComment = """((//|--|#)[^\n\r]*)"""
  val multilineComment = """(/\*([^\*]|\*+[^/\*])*+\*+/)"""
  globalWS = ("(" + simpleWhiteSpace + "|" + lineComment + "|" + multilineComment + ")+").r

  /**
   * Split on whitespace after trimming, so line breaks and indentation in the text add no empty
   * entries; matching is case-sensitive, which is why both `Int` and `int` appear.
   */
  val reserved = """
    add and as Bool bool Boolean boolean constraint DEE Double double DUM extend false group
    in Int int Integer integer intersect join key minus or real relation rel rename schema Schema semijoin semiminus
    String string summarize TABLE_DEE TABLE_DUM tclose true tuple tup ungroup union unwrap var virtual
    where wrap xor
                 """.trim().split("""\s+""").toList

  @throws[ParserException]
  def parse(in: CharSequence): Program = {
    // `parseAll` needs the whole input consumed, so leftover text becomes a failure as well.
    val result = parseAll(program, CharSeq2Input(in))
    result match {
      case Success(program, _) => program
      case f: Failure          => throw new ParserException(f.toString)
    }
  }

  /**
   * Empty input gives a program with no instructions; otherwise at least one instruction is
   * needed, each followed by a terminator.
   */
  lazy val program: Parser[Program] =
    (emptyInput ^^^ Nil | rep1(instruction <~ semicolonOrNewlineOrEoi)) ^^
      Program

  lazy val emptyInput = eoi
  // ';' at the end of line is not required
  lazy val semicolonOrNewlineOrEoi = ";" | newline | eoi

  /**
   * The global whitespace pattern would swallow line breaks, so this runs with skipping off and
   * matches trailing spaces or tabs, an optional line comment, then the break itself.
   */
  lazy val newline = noSkipWS(rep(" " | "\t") ~ opt(lineComment.r) ~ "\r?\n".r)

  lazy val instruction: Parser[Instruction] =
    // Statements are tried before expressions, so `x := e` becomes an assignment rather than an
    // expression starting with `x`.
    stmt | expr | empty | failure("statement or expression expected")

  /**
   * Only looks ahead at `;` without consuming it, so the terminator parser still consumes it and
   * `;;` yields an empty statement.
   */
  lazy val empty = &(";") ^^^ EmptyStmt

  // -------------------------------------------
  //  statement
  // -------------------------------------------

  lazy val stmt: Parser[Stmt] =
    varDef | assignment

  lazy val varDef: Parser[VarDefOptInit] =
    "var" ~! +name ~ +opt(opt(":") ~> tpe) ~ +opt(":=" ~> expr) ^^ VarDefOptInit

  lazy val assignment: Parser[Assign] =
    +name ~ ":=" ~! +expr ^^ Assign

  // -------------------------------------------
  // type expr
  // -------------------------------------------

  lazy val name: Parser[String] =
    "[a-zA-Z_]\\w*".r >> checkName | failure(
      "name expected (allowed characters are a-z, A-Z, _)")

  /**
   * The `\b` stops a type keyword from matching the start of a longer word, so `intx` is not read
   * as `int` followed by `x`.
   */
  lazy val tpe: Parser[Type] =
    "[Ii]nt(eger)?\\b".r   ^^^ IntT     |
    "[Ss]tring\\b".r       ^^^ StringT  |
    "[Dd]ouble\\b".r       ^^^ DoubleT  |
    "[Bb]ool(ean)?\\b".r   ^^^ BooleanT |
    "[Ss]chema\\b".r       ^^^ SchemaT  |
    tupleType |
    relationType |
    failure("type expected")

  lazy val tupleType: Parser[TupleT] =
    ("tuple" | "tup") ~> schemaExpr ^^ TupleT

  lazy val relationType: Parser[RelationT] =
    "real".? ~ ("relation" | "rel") ~! +schemaExpr ~ key.? ^^ RelationT

  lazy val schemaExpr: Parser[Expr] =
    // The braced variable form `{s}` is tried first; for `{a Int}` it fails at `Int` and the
    // schema literal is used instead.
    opt("schema") ~> br(varRef) | schemaLit

  lazy val key: Parser[List[String]] =
    ("key") ~> brCL(name)

  // ------------------------------------------------------------------
  // expr
  // ------------------------------------------------------------------

  lazy val expr: Parser[Expr] = boolExpr

  lazy val boolExpr: Parser[Expr] =
    and + ("or" ^^^ Or | "xor" ^^^ Xor)

  lazy val and: Parser[Expr] =
    compareExpr + ("and" ^^^ And)

  // ------------------------------------------------------------------
  // compare Exprs
  // ------------------------------------------------------------------

  lazy val compareExpr: Parser[Expr] =
    // Chained comparisons are joined with `And`, as traced in `chainN`.
    chainN(scalarExpr, compareOp, And)

  /**
   * `<=` and `>=` come before `<` and `>` so that the longer operator is matched whole rather than
   * leaving a stray `=`.
   */
  lazy val compareOp: Parser[(Expr, Expr) => Compare] =
    (
      "<=" ^^^ LE |
      "<"  ^^^ LT |
      "="  ^^^ EQ |
      "!=" ^^^ NE |
      ">=" ^^^ GE |
      ">"  ^^^ GT |
      "in" ^^^ IN
    ) ^^ (op => Compare(_, op, _))

  // ------------------------------------------------------------------
  // scalar Exprs
  // ------------------------------------------------------------------

  lazy val scalarExpr: Parser[Expr] = sum

  lazy val sum: Parser[Expr] =
    product + ("+" ^^^ Add | "-" ^^^ Sub)

  lazy val product: Parser[Expr] =
    relExpr + ("*" ^^^ Mul | "/" ^^^ Div)

  // ------------------------------------------------------------------
  // relational Exprs
  // ------------------------------------------------------------------

  lazy val relExpr: Parser[Expr] =
    relTerm +
      ( "join"     ^^^ Join
      | "union"    ^^^ Union
      | "semijoin" ^^^ SemiJoin
      | "intersect"^^^ Intersect
      | "minus"    ^^^ Minus
      | "semiminus"^^^ SemiMinus
      )

  lazy val relTerm: Parser[Expr] =
    // Applies postfix operators left to right: `r {a} where c` becomes `Restrict(Project(r, [a]),
    // c)`.
    term ~ rep(relOp) ^^ {
      case e ~ ops => (e /: ops) {
        case (e, op) => op(e)
      }
    }

  lazy val relOp: Parser[Expr => Op] =
    project | restrict | rename | group | ungroup

  lazy val project : Parser[Expr => Project]  = brCL(name) ^^ (cols => Project(_, cols))
  lazy val restrict: Parser[Expr => Restrict] = "where" ~! +expr ^^ (cond => Restrict(_, cond))

  lazy val rename : Parser[Expr => Rename]  = "rename" ~! +(brCL(renaming) | parCL(renaming)) ^^ (renamings => Rename(_, renamings))
  lazy val group  : Parser[Expr => Group]   = "group" ~! +par(grouping) ^^ (g => Group(_, g))
  lazy val ungroup: Parser[Expr => UnGroup] = "ungroup" ~! +par(name) ^^ (s => UnGroup(_, s))

  lazy val renaming: Parser[Renaming] =
    +name ~ "as".? ~ +name ^^ Renaming

  lazy val grouping: Parser[Grouping] =
    +brCL(name) ~ "as" ~ +name ^^ Grouping

  // ------------------------------------------------------------------
  // terms
  // ------------------------------------------------------------------

  lazy val term: Parser[Expr] =
    // `varRef` rejects reserved words, so `true`, `DEE`, `union` and the like fall through to the
    // literal and builtin alternatives.
    varRef           |
    literal          |
    "(" ~! +expr ~! ")" |
    builtinFunction  |
    failure("expression expected")

  lazy val varRef: Parser[VarRef] =
    name ^^ VarRef

  lazy val builtinFunction =
    naryUnion

  lazy val naryUnion: Parser[NaryUnion] =
    "union" ~! +brCL(relExpr) ^^ NaryUnion

  // ------------------------------------------------------------------
  // literals
  // ------------------------------------------------------------------

  lazy val literal: Parser[Value] =
    // `doubleLit` precedes `intLit`; otherwise `1.5` would yield the integer `1` and leave `.5`
    // unparsed.
    boolLit | doubleLit | intLit | stringLit | schemaLit | relLit | tupleLit

  lazy val boolLit: Parser[BooleanV] =
    ("true" | "false") ^^ BooleanV

  lazy val doubleLit: Parser[DoubleV] =
    """-?(\d+\.\d*|\d*\.\d+)""".r ^^ DoubleV

  lazy val intLit: Parser[IntV] =
    """-?\d+""".r ^^ IntV

  lazy val schemaLit: Parser[SchemaV] =
    opt("schema") ~> brCL(attributeType) ^^ SchemaV

  lazy val attributeType: Parser[(String, Type)] =
    name ~ tpe ^^ {
      case l ~ r => (l, r)
    }

  /**
   * Leading whitespace is skipped first, then skipping is turned off so spaces inside the quotes
   * are kept; a quote with no closing quote on the same line reports an unclosed literal.
   */
  lazy val stringLit: Parser[StringV] = ws ~> noSkipWS(
    "'"  ~ +"""[^'\n]*""".r  ~ "'" |
    "\"" ~ +"""[^"\n]*""".r ~ "\"" |
    &("'" | "\"") ~> error("unclosed string literal")
  ) ^^ StringV

  lazy val relLit: Parser[Value] =
    ("relation" | "rel") ~! +opt(schemaExpr) ~! +brCL(tupleExpr) ^^ RelationV |
    ("TABLE_DEE" | "DEE") ^^^ TableDeeV |
    ("TABLE_DUM" | "DUM") ^^^ TableDumV

  lazy val tupleExpr: Parser[Expr] =
    varRef | tupleLit

  lazy val tupleLit: Parser[TupleV] =
    ("tuple" | "tup") ~! +brCL(attribute) ^^ TupleV

  lazy val attribute: Parser[(String, Expr)] =
    name ~ expr ^^ {
      case l ~ r => (l, r)
    }

  // ------------------------------------------------------------------
  // helper parsers
  // ------------------------------------------------------------------

  def checkName(x: String) =
    // `name` passes each match through here, so an identifier that equals a keyword fails with a
    // message naming the word.
    if (reserved contains x)
      failure(
        "a name was expected before this position but reserved word \"" + x + "\" found")
    else
      success(x)

  // comma list
  def CL[T](p: Parser[T]) = repsep(p, ",")
  // in round brackets
  def par[T](p: Parser[T]) = "(" ~> p <~ ")"
  // in curly brackets
  def br[T](p: Parser[T]) = "{" ~> p <~ "}"

  /**
   * `repsep` accepts zero elements, so `{}` and `()` give empty lists.
   */
  def parCL[T](p: Parser[T]) = par(CL(p))
  def brCL[T](p: Parser[T]) = br(CL(p))

  /**
   * Turns `a op1 b op2 c` into `f2(op1(a, b), op2(b, c))`, reusing each middle operand; e.g. `a <
   * b <= c` gives `And(Compare(a, LT, b), Compare(b, LE, c))`, and a lone operand is returned
   * unchanged.
   */
  def chainN[T](p: Parser[T], fq: Parser[(T, T) => T], f2: (T, T) => T): Parser[T] =
    p ~ rep(fq ~ p) ^^ {
      case e ~ Nil => e
      case e ~ ((f ~ x) :: t) =>
        // (a, b), (*, c), (+, d), (*, e):
        // a + b ^^ +
        var res = f(e, x)

        // b, + ^^ +
        var last = x
        // (+, d), (*, e)
        t foreach {
          // Each new comparison uses the previous right operand as its left side, and is then
          // joined onto the running result with `f2`.
          case f ~ e ⇒
            // a + b ^^ + & b, c ^^ * = a + b * c ^^ +
            res = f2(res, f(last, e))
            // c
            last = e
        }
        res
    }
}
