package ra

import scala.language.implicitConversions

object Utils {

  implicit def string2TextBox(s: String): TextBox = TextBox(s)

  /**
   * A block of text lines, for drawing tables. A box always has at least one line.
   */
  class TextBox(val lines: List[String]) {
    def w: Int = lines.map(_.length).max

    def h: Int = lines.length

    def pad(): TextBox = new TextBox(lines.map(" " + _ + " "))

    def fillW(n: Int): TextBox = new TextBox(lines.map(_.padTo(n, ' ')))

    def fillH(n: Int): TextBox = new TextBox(lines ++ List.fill(n - h)(" " * w))

    // b to the right of this, tops aligned
    def <+>(b: TextBox): TextBox = {
      val height = h max b.h
      new TextBox((fillH(height).lines zip b.fillH(height).lines).map { case (l, r) => l + r })
    }

    // this above b
    def <@>(b: TextBox): TextBox = new TextBox(lines ++ b.lines)

    override def toString: String = lines.mkString("\n")
  }

  object TextBox {
    def apply(s: String): TextBox = new TextBox(s.split("\n", -1).toList)
  }
}
