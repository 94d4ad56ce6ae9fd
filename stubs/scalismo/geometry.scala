// Part of the stand-in for scalismo, which no registry here serves (see README).
package scalismo.geometry

import scalismo.statisticalmodel.MultivariateNormalDistribution

sealed trait Dim
trait _2D extends Dim
trait _3D extends Dim

case class NDSpace[D <: Dim](dimensionality: Int)
object NDSpace {
  implicit val twoD: NDSpace[_2D] = NDSpace[_2D](2)
  implicit val threeD: NDSpace[_3D] = NDSpace[_3D](3)
}

/** Coordinates shared by points and vectors. */
sealed abstract class Coordinates(val data: Array[Double]) extends Serializable {
  def x: Double = data(0)
  def y: Double = data(1)
  def z: Double = data(2)
  def toArray: Array[Double] = data.clone()
}

final class Point[D <: Dim](data: Array[Double]) extends Coordinates(data) {
  def +(v: Vector[D]): Point[D] = new Point(Array.tabulate(data.length)(i => data(i) + v.data(i)))
  def -(p: Point[D]): Vector[D] = new Vector(Array.tabulate(data.length)(i => data(i) - p.data(i)))
}
object Point {
  /**
   * Only a 3D point can be built from coordinates in this stub; scalismo also builds 2D points
   * this way.
   */
  def apply(x: Double, y: Double, z: Double): Point[_3D] = new Point(Array(x, y, z))
}

final class Vector[D <: Dim](data: Array[Double]) extends Coordinates(data) {
  def +(v: Vector[D]): Vector[D] = new Vector(Array.tabulate(data.length)(i => data(i) + v.data(i)))
  def *(s: Double): Vector[D] = new Vector(data.map(_ * s))
  def dot(v: Vector[D]): Double = data.indices.map(i => data(i) * v.data(i)).sum
  def norm: Double = math.sqrt(dot(this))
}
object Vector {
  def apply(x: Double, y: Double, z: Double): Vector[_3D] = new Vector(Array(x, y, z))
  def apply[D <: Dim](data: Array[Double]): Vector[D] = new Vector(data)
  def zeros[D <: Dim: NDSpace]: Vector[D] = new Vector(new Array[Double](implicitly[NDSpace[D]].dimensionality))
}

case class Landmark[D <: Dim](id: String, point: Point[D], description: Option[String] = None,
                              uncertainty: Option[MultivariateNormalDistribution] = None)
