// Part of the stand-in for scalismo, which no registry here serves (see README).
package scalismo.common

import scalismo.geometry.{Dim, Point, Vector}
import spire.math.{UByte, UInt, UShort}

/** A pixel type: conversions from the primitive types, and to Double for interpolation and writing. */
abstract class Scalar[A] extends Serializable {
  def fromDouble(d: Double): A
  /**
   * Only the conversion to Double is defined in this stub; scalismo's Scalar also converts to each
   * of the other primitive types.
   */
  def toDouble(a: A): Double
  def fromByte(b: Byte): A = fromDouble(b)
  def fromShort(s: Short): A = fromDouble(s)
  def fromInt(i: Int): A = fromDouble(i)
  def fromLong(l: Long): A = fromDouble(l.toDouble)
  def fromFloat(f: Float): A = fromDouble(f)
}

object Scalar {
  private def scalar[A](from: Double => A, to: A => Double): Scalar[A] = new Scalar[A] {
    def fromDouble(d: Double): A = from(d)
    def toDouble(a: A): Double = to(a)
  }
  implicit val ByteIsScalar: Scalar[Byte] = scalar(_.toByte, _.toDouble)
  implicit val ShortIsScalar: Scalar[Short] = scalar(_.toShort, _.toDouble)
  implicit val IntIsScalar: Scalar[Int] = scalar(_.toInt, _.toDouble)
  implicit val FloatIsScalar: Scalar[Float] = scalar(_.toFloat, _.toDouble)
  implicit val DoubleIsScalar: Scalar[Double] = scalar(d => d, d => d)
  implicit val UByteIsScalar: Scalar[UByte] = scalar(d => UByte(d.toInt), _.toDouble)
  implicit val UShortIsScalar: Scalar[UShort] = scalar(d => UShort(d.toInt), _.toDouble)
  implicit val UIntIsScalar: Scalar[UInt] = scalar(d => UInt(d.toLong), _.toDouble)
}

case class PointId(id: Int)

case class BoxDomain[D <: Dim](origin: Point[D], oppositeCorner: Point[D])

class RealSpace[D <: Dim] extends Serializable
object RealSpace {
  def apply[D <: Dim]: RealSpace[D] = new RealSpace[D]
}

case class VectorField[D <: Dim](domain: RealSpace[D], f: Point[D] => Vector[D]) {
  def apply(p: Point[D]): Vector[D] = f(p)
}
