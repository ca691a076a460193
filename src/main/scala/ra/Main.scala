package ra

import scala.io.Source

object Main {

  // parse, typecheck and run a program; returns the text to print
  def run(program: String): String = RT.eval(Typechecker.typecheck(Parser.parse(program)))

  /**
   * Runs the program in the file named by the argument, or on standard input when there is none.
   * A bad program prints its error message on standard error and exits with status 1.
   */
  def main(args: Array[String]): Unit = try {
    val source = if (args.isEmpty) Source.stdin else Source.fromFile(args(0), "UTF-8")
    val output = run(source.mkString)
    if (output.nonEmpty) println(output)
  } catch {
    case e: Exception =>
      System.err.println(e.getMessage)
      sys.exit(1)
  }
}
