/*
 * JUnit tests that run whole programs through Main.run and compare either the returned text or the
 * class and message of the thrown exception with expected strings. The helper error turns a
 * program into the exception it must throw, typeErrors checks type errors by exact message, and
 * allTrue expects each non-assignment line to print true. One test starts Main in a separate JVM
 * to check what is printed, standard error and the exit status.
 */
package ra

import java.nio.file.Files

import org.junit.Assert._
import org.junit.Test

import scala.io.Source

class MainTest {

  def error(program: String): Exception =
    // fail throws an AssertionError, which is not an Exception, so it escapes the catch and fails
    // the test; the null only satisfies the return type.
    try { Main.run(program); fail("no error in: " + program); null } catch { case e: Exception => e }

  def typeErrors(cases: (String, String)*): Unit = cases.foreach { case (program, message) =>
    val e = error(program)
    // The program text is the assertion message, so a failing case names its program.
    assertTrue(program, e.isInstanceOf[Typechecker.TypecheckerException])
    assertEquals(program, message, e.getMessage)
  }

  // every line of the program that is not an assignment must print true
  def allTrue(program: String): Unit =
    // Example: "x := 1\nx = 1\n2 > 1" keeps two lines and expects "true\ntrue"; a line like "x :=
    // 1; x" contains ":=" and is expected to print nothing.
    assertEquals(program, program.split("\n").filterNot(_.contains(":=")).map(_ => "true").mkString("\n"),
      Main.run(program))

  @Test def runProgram(): Unit = {
    def main(program: String) = {
      val file = Files.createTempFile("program", ".ra")
      Files.write(file, program.getBytes("UTF-8"))
      // Starts a child JVM on the test's own class path, with the temp file's path as Main's
      // argument.
      val process = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "ra.Main", file.toString).start()
      // Standard output is read to the end before standard error, then waitFor gives the exit
      // status.
      val out = Source.fromInputStream(process.getInputStream).mkString
      val err = Source.fromInputStream(process.getErrorStream).mkString
      (process.waitFor(), out, err)
    }
    // The assignment prints nothing, and println adds the final newline after "2\nab".
    assertEquals((0, "2\nab\n", ""), main("x := 1\nx + 1\n'a' + 'b'"))
    // The division's exception message goes to standard error with exit status 1 and nothing on
    // standard output.
    assertEquals((1, "", "/ by zero\n"), main("1 / 0"))
  }

  @Test def parseLanguage(): Unit = {
    // Mixes four comment styles, blank lines, ";" and ";;" separators and both quote kinds;
    // "order" is read as a name even though it begins with "or", and lines that only assign print
    // nothing.
    val program =
      """x := 1 // one
        |y := x + 2; y
        |
        |/* two
        |   lines **/ -- dash
        |# hash
        |order := 2; order
        |1 + 2 * 3;; (1 + 2) * 3
        |1 < 2 < 3
        |'a b' + "a b"""".stripMargin
    assertEquals("3\n2\n7\n9\ntrue\na ba b", Main.run(program))
    // CRLF line endings must give the same output as LF.
    assertEquals(Main.run(program), Main.run(program.replace("\n", "\r\n")))
  }

  @Test def parseErrors(): Unit = Seq(
    "var 1" -> "[1.5] error: name expected (allowed characters are a-z, A-Z, _)\n\nvar 1\n    ^",
    "x := (1 + 2" -> "[1.12] error: `)' expected but end of input found",
    "x := 'abc" -> "[1.6] error: unclosed string literal",
    "var union := 1" -> "[1.11] error: a name was expected before this position but reserved word \"union\" found",
    "x := 1\ny := 1 2" -> "[2.8] failure: end of input expected but `2' found\n\ny := 1 2\n       ^"
  ).foreach { case (program, message) =>
    val e = error(program)
    assertTrue(program, e.isInstanceOf[Parser.ParserException])
    // Only the start of the message is compared, so text that follows it does not matter.
    assertTrue(e.getMessage, e.getMessage.startsWith(message))
  }

  @Test def variables(): Unit =
    // Covers a declaration with type and value, with a type only and a later assignment, with a
    // value only, and an assignment without var.
    assertEquals("1\n2\n3\n4", Main.run("var a: Int := 1; a\nvar b: Int\nb := 2; b\nvar c := 3; c\nd := 4; d"))

  @Test def statementErrors(): Unit = typeErrors(
    "x" -> "Name x is not known",
    "var x: Int; x" -> "Variable x is not initialized",
    "var x := 1; var x := 2" -> "Variable x is already defined",
    "x := 1; x := 'a'" -> "Expression of type String cannot be assigned to a variable of type Int",
    "var x: Int := 1.5" -> "Expression of type Double cannot be assigned to a variable of type Int",
    "var x" -> "Incomplete definition of variable x (type or/and init. value required)")

  @Test def scalarExpressions(): Unit =
    // 5 / 2 prints 2 while 3 / 2.0 prints 1.5, so division of two Ints stays Int; 1 + 2.5 widens
    // to Double and "n = " + 3 concatenates.
    assertEquals("3\n3.5\n-1\n1.5\n2\nn = 3\ntrue\ntrue\nfalse\ntrue",
      Main.run("1 + 2; 1 + 2.5; 1 - 2; 3 / 2.0; 5 / 2; \"n = \" + 3\n" +
        "true and false or true; true xor false; 2 <= 1; 1 < 2 < 3"))

  @Test def scalarTypeErrors(): Unit = typeErrors(
    "1 + true" -> "Addition requires two numerical (Int or Double), or two String, or String and numerical operands",
    "'a' - 1" -> "Subtraction requires two numerical (Int or Double) operands",
    "1 and true" -> "'And' operator requires two boolean operands",
    "1 < 'a'" -> "Operator LT is not defined for types Int and String")

  /**
   * A schema value stands in for an attribute list in rel and tup types, and tuple equality does
   * not depend on attribute order.
   */
  @Test def valuesAndTypes(): Unit = allTrue(
    """var s := schema {a Int}
      |var t: tup {a Int, b String} := tup {a 1, b "x"}
      |var r: rel {s} := rel {tup {a 1}}
      |var u: tup {s} := tup {a 2}
      |var e: rel {a Int} := rel {a Int} {}
      |var d: Schema := s
      |rel {d} {tup {a 1}} = r
      |t = tup {b "x", a 1}
      |r minus r = e
      |TABLE_DEE = DEE
      |TABLE_DUM = DUM
      |DEE != DUM""".stripMargin)

  @Test def literalChecks(): Unit = typeErrors(
    "tup {a 1, a 2}" -> "Attributes in tuple must be unique",
    "schema {a Int, a String}" -> "Attribute names in schema must be unique",
    "rel {tup {a 1}, tup {b 1}}" -> "All tuples must have the same schema",
    "rel {tup {a 1}, tup {a 1}}" -> "Tuples in relation must be unique",
    "rel {a String} {tup {a 1}}" -> "Shemas of tuples must be the same as the specified schema of the relation")

  /**
   * Each line is an equality or membership that holds for relations r and s, checking each
   * operator against a literal result or another operator.
   */
  @Test def relationalOperators(): Unit = allTrue(
    """r := rel {tup {a 1, b 2, c 3}, tup {a 1, b 4, c 5}, tup {a 2, b 2, c 3}}
      |s := rel {tup {a 1, d 0}}
      |r {a} = rel {tup {a 1}, tup {a 2}}
      |(r where b > 2) = rel {tup {a 1, b 4, c 5}}
      |r {a} rename {a as x} = rel {tup {x 1}, tup {x 2}}
      |r {a} join s = s
      |r semijoin s = r where a = 1
      |r semiminus s = r where a = 2
      |r {a} union rel {tup {a 3}} = union {r {a}, rel {tup {a 3}}, s {a}}
      |s {a} union tup {a 2} = r {a}
      |r {a} intersect s {a} = s {a}
      |r {a} minus s {a} = rel {tup {a 2}}
      |(r group ({b, c} as g)) {a} = r {a}
      |r group ({b, c} as g) ungroup (g) = r
      |tup {a 2, b 2, c 3} in r
      |s {a} in r {a}""".stripMargin)

  @Test def relationalTypeErrors(): Unit = typeErrors(
    "rel {tup {a 1}} join 1" -> "Join operation is not defined for types Relation[a: Int] and Int",
    "rel {tup {a 1}} join rel {tup {a 'x'}}" -> "For Join operation, attributes with same name must also have the same type",
    "rel {tup {a 1}} union rel {tup {b 1}}" -> "For Union operation, relations must have equal schemas",
    "rel {tup {a 1}} {b}" -> "Not all names in the list {b} are names of attributes",
    "rel {tup {a 1}} where a" -> "Restriction condition must be of type Boolean",
    "rel {tup {a 1}} rename {b as c}" -> "Names in renamings must be valid attribute names",
    "rel {tup {a 1, b 2}} group ({b} as a)" -> "Cannot use a as a target name in grouping",
    "rel {tup {a 1}} ungroup (a)" -> "The ungroup attribute must be of type Relation",
    "1 in rel {tup {a 1}}" -> "Operator IN is not defined for types Int and Relation[a: Int]")

  /**
   * Tuples and relations print as tables with "name: Type" headers, a nested relation is drawn
   * inside its cell, DEE and DUM print as TABLE_DEE and TABLE_DUM, and a schema prints as [a:
   * Int].
   */
  @Test def output(): Unit = assertEquals(
    """+--------+-----------+
      || a: Int | b: String |
      |+--------+-----------+
      || 1      | x         |
      |+--------+-----------+
      |+--------+---------------------+
      || a: Int | g: Relation[b: Int] |
      |+--------+---------------------+
      || 1      | +--------+          |
      ||        | | b: Int |          |
      ||        | +--------+          |
      ||        | | 2      |          |
      ||        | +--------+          |
      |+--------+---------------------+
      |TABLE_DEE
      |TABLE_DUM
      |[a: Int]
      |1.5""".stripMargin,
    Main.run("tup {a 1, b 'x'}; rel {tup {a 1, b 2}} group ({b} as g); DEE; DUM; schema {a Int}; 1.5"))

  @Test def mendedFaults(): Unit = {
    // A String added to a number concatenates whichever side the String is on.
    assertEquals("x1.5\n2a", Main.run("\"x\" + 1.5; 2 + \"a\""))
    // Semijoin and semiminus with DEE and DUM, rename on a tuple, and equality between Int and
    // Double values must all print true.
    allTrue(
      """r := rel {tup {a 1}}
        |tup {a 1, b 2} rename {a as c} = tup {c 1, b 2}
        |r semijoin DUM = r minus r
        |r semiminus DUM = r
        |r semiminus DEE = r minus r
        |r semijoin DEE = r
        |1 = 1.0
        |(1 != 1.0) = false""".stripMargin)
  }
}
