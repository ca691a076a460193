/*
 * Builds parsers as functions from an Input position to either a Success carrying the next
 * position or a Failure, and combines them by sequencing, alternation, repetition and mapping.
 * String and regex token parsers first skip globalWS unless noSkipWS has turned skipping off, and
 * they report each failure through fail, which remembers the one that got furthest. An Error is a
 * Failure that |, opt and rep pass straight up instead of trying another branch; ~! creates one
 * when its right side fails, and error creates one directly. The skipWS and lastFailure fields are
 * shared by every parser built from one instance, and parseAll resets lastFailure.
 */
package com.labun.parsing.v7

import scala.annotation.tailrec
import scala.language.implicitConversions
import scala.util.matching.Regex

/**
 * Parser combinators for ra.Parser. Whitespace and comments (globalWS) are skipped before every
 * literal and regex token, never after one. A `+` before a parser in a `~` / `~!` chain marks the
 * results that the chain keeps.
 */
trait MyParserLib {

  /**
   * Matched with lookingAt at the current position only, so when no whitespace starts there the
   * position is left unchanged.
   */
  var globalWS: Regex = """\s+""".r

  // off inside noSkipWS
  private var skipWS = true
  // the failure that got furthest into the input in the current parseAll
  private var lastFailure: Failure = null

  /**
   * Parsers never mutate an Input; advancing means copying it with a larger pos.
   */
  case class Input(source: CharSequence, pos: Int) {
    def atEnd: Boolean = pos >= source.length
    def found: String = if (atEnd) "end of input" else "`" + source.charAt(pos) + "'"
  }

  def CharSeq2Input(s: CharSequence): Input = Input(s, 0)

  /**
   * Sequences nest to the left, so p ~ q ~ r yields ~(~(a, b), c), which the pattern a ~ b ~ c
   * takes apart.
   */
  case class ~[+A, +B](_1: A, _2: B)

  sealed abstract class ParseResult[+T]
  case class Success[+T](result: T, next: Input) extends ParseResult[T]
  // next is where the failure happened
  class Failure(val msg: String, val next: Input) extends ParseResult[Nothing] {
    def kind = "failure"

    /**
     * Example: in "x := 1\ny := 1 2" with pos 14, lastIndexOf('\n', 13) is 6, so lineStart is 7,
     * line is 2 and column is 8, giving "[2.8]" and a caret under the 2.
     */
    override def toString: String = {
      val src = next.source.toString
      val lineStart = src.lastIndexOf('\n', next.pos - 1) + 1
      // indexOf gives -1 on the last line, which the filter replaces with the source length.
      val lineEnd = Some(src.indexOf('\n', lineStart)).filter(_ >= 0).getOrElse(src.length)
      val line = src.substring(0, lineStart).count(_ == '\n') + 1
      val column = next.pos - lineStart + 1
      "[" + line + "." + column + "] " + kind + ": " + msg + "\n\n" +
        src.substring(lineStart, lineEnd) + "\n" + " " * (column - 1) + "^"
    }
  }
  // a failure that no |, opt or rep backtracks over
  class Error(msg: String, next: Input) extends Failure(msg, next) {
    override def kind = "error"
  }

  private def fail(msg: String, in: Input): Failure = {
    val f = new Failure(msg, in)
    // With >=, a later failure at the same position replaces the earlier one; Error objects are
    // built with new and never recorded here.
    if (lastFailure == null || in.pos >= lastFailure.next.pos) lastFailure = f
    f
  }

  private def skipRaw(in: Input): Input = {
    val m = globalWS.pattern.matcher(in.source).region(in.pos, in.source.length)
    if (m.lookingAt()) in.copy(pos = m.end) else in
  }

  private def skip(in: Input): Input = if (skipWS) skipRaw(in) else in

  def Parser[T](f: Input => ParseResult[T]): Parser[T] = new Parser[T] {
    def apply(in: Input): ParseResult[T] = f(in)
  }

  abstract class Parser[+T] {
    def apply(in: Input): ParseResult[T]

    // p then q, their results joined by f; with commit, a failure of q is an Error
    private[MyParserLib] def seq[U, V](q0: => Parser[U], commit: Boolean)(f: (T, U) => V): Parser[V] = {
      // The lazy val evaluates the by-name q0 at most once, on first use, so recursive grammar
      // definitions do not loop while being built.
      lazy val q = q0
      Parser { in =>
        apply(in) match {
          case Success(a, rest) => q(rest) match {
            case Success(b, next) => Success(f(a, b), next)
            case e: Error => e
            case e: Failure => if (commit) new Error(e.msg, e.next) else e
          }
          // A failure of the left side stays a plain Failure even with commit, so ~! commits only
          // once its left side has matched.
          case e: Failure => e
        }
      }
    }

    def ~[U](q: => Parser[U]): Parser[T ~ U] = seq(q, commit = false)(new ~(_, _))
    /**
     * DummyImplicit keeps the two overloads apart after erasure; with a +-marked right side, this
     * side's result is dropped.
     */
    def ~[U](q: => Kept[U])(implicit d: DummyImplicit): Kept[U] = new Kept(this ~> q.p)
    def ~![U](q: => Parser[U]): Parser[T ~ U] = seq(q, commit = true)(new ~(_, _))
    def ~![U](q: => Kept[U])(implicit d: DummyImplicit): Kept[U] = new Kept(seq(q.p, commit = true)((_, b) => b))
    def ~>[U](q: => Parser[U]): Parser[U] = seq(q, commit = false)((_, b) => b)
    def <~[U](q: => Parser[U]): Parser[T] = seq(q, commit = false)((a, _) => a)

    def unary_+ : Kept[T] = new Kept(this)

    // left-associative chain: p (op p)*
    def +[U >: T](op: => Parser[(U, U) => U]): Parser[U] =
      // For "1 - 2 - 3" with op yielding subtraction, x is 1 and xs holds (-, 2) and (-, 3), so
      // the fold gives (1 - 2) - 3 = -4.
      this ~ rep(op ~ this) ^^ { case x ~ xs => xs.foldLeft[U](x) { case (acc, f ~ y) => f(acc, y) } }

    // of two failures the one that got further; on a tie the second
    def |[U >: T](q0: => Parser[U]): Parser[U] = {
      lazy val q = q0
      Parser { in =>
        apply(in) match {
          // An Error from the first branch ends the search without trying q.
          case e: Error => e
          case e1: Failure => q(in) match {
            case e2: Error => e2
            // On equal positions this case does not apply, so the second failure is returned.
            case e2: Failure if e2.next.pos < e1.next.pos => e1
            case r => r
          }
          case s => s
        }
      }
    }

    def ^^[U](f: T => U): Parser[U] = Parser { in =>
      apply(in) match {
        case Success(a, next) => Success(f(a), next)
        case e: Failure => e
      }
    }

    def ^^^[U](v: => U): Parser[U] = ^^(_ => v)

    /**
     * The result of this parser chooses the parser that runs on the rest of the input.
     */
    def >>[U](f: T => Parser[U]): Parser[U] = Parser { in =>
      apply(in) match {
        case Success(a, next) => f(a)(next)
        case e: Failure => e
      }
    }

    def ? : Parser[Option[T]] = opt(this)
  }

  /** A parser whose result a chain keeps. */
  class Kept[+A](val p: Parser[A]) {
    /**
     * An unmarked parser after a kept one is matched but its result is dropped.
     */
    def ~[U](q: => Parser[U]): Kept[A] = new Kept(p <~ q)
    /**
     * Two kept results are paired, and Kept2's ^^ unpacks the pair into a two-argument function.
     */
    def ~[B](q: => Kept[B])(implicit d: DummyImplicit): Kept2[A, B] = new Kept2(p.seq(q.p, commit = false)(new ~(_, _)))
    def ~![U](q: => Parser[U]): Kept[A] = new Kept(p.seq(q, commit = true)((a, _) => a))
    def ~![B](q: => Kept[B])(implicit d: DummyImplicit): Kept2[A, B] = new Kept2(p.seq(q.p, commit = true)(new ~(_, _)))
  }

  class Kept2[+A, +B](val p: Parser[A ~ B]) {
    def ~[C](q: => Kept[C]): Kept3[A, B, C] = new Kept3(p.seq(q.p, commit = false)(new ~(_, _)))
    def ^^[R](f: (A, B) => R): Parser[R] = p ^^ { case a ~ b => f(a, b) }
  }

  class Kept3[+A, +B, +C](val p: Parser[A ~ B ~ C]) {
    def ^^[R](f: (A, B, C) => R): Parser[R] = p ^^ { case a ~ b ~ c => f(a, b, c) }
  }

  /**
   * Lets a chain ending in a Kept be used wherever a Parser is expected.
   */
  implicit def kept2Parser[A](k: Kept[A]): Parser[A] = k.p

  // A literal that ends in a word character does not match the start of a longer word.
  implicit def string2Parser(s: String): Parser[String] = Parser { in0 =>
    val in = skip(in0)
    val end = in.pos + s.length
    def isWordChar(c: Char) = c.isLetterOrDigit || c == '_'
    // "var" is rejected on "variable" because 'i' is a word character, but it matches "var x"; a
    // literal ending in a non-word character such as ":=" skips this check.
    if (end <= in.source.length && in.source.subSequence(in.pos, end).toString == s &&
      !(isWordChar(s.last) && end < in.source.length && isWordChar(in.source.charAt(end))))
      Success(s, in.copy(pos = end))
    else fail("`" + s + "' expected but " + in.found + " found", in)
  }

  implicit def regex2Parser(r: Regex): Parser[String] = Parser { in0 =>
    val in = skip(in0)
    val m = r.pattern.matcher(in.source).region(in.pos, in.source.length)
    // The match has to start at pos but may be empty, which succeeds without advancing.
    if (m.lookingAt()) Success(in.source.subSequence(in.pos, m.end).toString, in.copy(pos = m.end))
    else fail("string matching regex `" + r + "' expected but " + in.found + " found", in)
  }

  def success[T](v: T): Parser[T] = Parser(in => Success(v, in))

  /**
   * The position is taken after skipping, so the message points at where the next token begins.
   */
  def failure(msg: String): Parser[Nothing] = Parser(in => fail(msg, skip(in)))

  /**
   * Not recorded in lastFailure; parseAll returns an Error as it is.
   */
  def error(msg: String): Parser[Nothing] = Parser(in => new Error(msg, skip(in)))

  /**
   * A plain failure of p becomes Some-less success at the original input; an Error still passes
   * through |.
   */
  def opt[T](p: => Parser[T]): Parser[Option[T]] = p ^^ (Some(_)) | success(None)

  def rep[T](p: => Parser[T]): Parser[List[T]] = rep1(p) | success(Nil)

  def rep1[T](p0: => Parser[T]): Parser[List[T]] = {
    lazy val p = p0
    Parser { in =>
      @tailrec def loop(in: Input, acc: List[T]): ParseResult[List[T]] = p(in) match {
        case Success(x, next) => loop(next, x :: acc)
        case e: Error => e
        // Returns the input from before the failed attempt, so a partly matched last element
        // consumes nothing; zero matches is a failure for rep1.
        case e: Failure => if (acc.isEmpty) e else Success(acc.reverse, in)
      }
      loop(in, Nil)
    }
  }

  def repsep[T](p: => Parser[T], sep: => Parser[Any]): Parser[List[T]] =
    // If the first p fails, the result is an empty list at the original input.
    p ~ rep(sep ~> p) ^^ { case x ~ xs => x :: xs } | success(Nil)

  // succeeds where p would, consuming nothing
  def &[T](p: => Parser[T]): Parser[T] = Parser { in =>
    p(in) match {
      case Success(a, _) => Success(a, in)
      case e => e
    }
  }

  /**
   * Skips even inside noSkipWS, so a grammar can place whitespace explicitly there.
   */
  def ws: Parser[Unit] = Parser(in => Success((), skipRaw(in)))

  def eoi: Parser[Unit] = Parser { in0 =>
    val in = skip(in0)
    // Skipping first lets trailing whitespace and comments stay after the last token.
    if (in.atEnd) Success((), in) else fail("end of input expected but " + in.found + " found", in)
  }

  def noSkipWS[T](p: => Parser[T]): Parser[T] = Parser { in =>
    val saved = skipWS
    skipWS = false
    // finally restores the previous value even when p throws, so nested noSkipWS calls unwind
    // correctly.
    try p(in) finally skipWS = saved
  }

  /** The whole input must be consumed; a failure reports the furthest one, or the Error. */
  def parseAll[T](p: Parser[T], in: Input): ParseResult[T] = {
    lastFailure = null
    (p <~ eoi)(in) match {
      case e: Error => e
      // Plain Failures are only created by fail, which records each one, so lastFailure is set
      // here and holds the furthest failure.
      case _: Failure => lastFailure
      case s => s
    }
  }
}
