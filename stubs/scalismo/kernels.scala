// Part of the stand-in for scalismo, which no registry here serves (see README).
package scalismo.kernels

import breeze.linalg.DenseMatrix
import scalismo.geometry.{Dim, NDSpace, Point}

abstract class PDKernel[D <: Dim] extends Serializable { self =>
  def k(x: Point[D], y: Point[D]): Double
  def *(s: Double): PDKernel[D] = new PDKernel[D] { def k(x: Point[D], y: Point[D]): Double = s * self.k(x, y) }
  def +(other: PDKernel[D]): PDKernel[D] = new PDKernel[D] { def k(x: Point[D], y: Point[D]): Double = self.k(x, y) + other.k(x, y) }
}

/** k(x, y) = exp(-|x - y|² / sigma²) */
case class GaussianKernel[D <: Dim](sigma: Double) extends PDKernel[D] {
  def k(x: Point[D], y: Point[D]): Double = { val d = x - y; math.exp(-d.dot(d) / (sigma * sigma)) }
}

abstract class MatrixValuedPDKernel[D <: Dim] extends Serializable {
  def outputDim: Int
  def k(x: Point[D], y: Point[D]): DenseMatrix[Double]
}

/** k(x, y) times the identity: the components are independent. */
case class UncorrelatedKernel[D <: Dim: NDSpace](kernel: PDKernel[D]) extends MatrixValuedPDKernel[D] {
  val outputDim: Int = implicitly[NDSpace[D]].dimensionality
  def k(x: Point[D], y: Point[D]): DenseMatrix[Double] = DenseMatrix.eye[Double](outputDim) * kernel.k(x, y)
}
