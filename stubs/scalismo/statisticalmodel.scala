// Part of the stand-in for scalismo, which no registry here serves (see README).
package scalismo.statisticalmodel

import breeze.linalg.{*, DenseMatrix, DenseVector, eigSym, inv, sum}
import scalismo.common.VectorField
import scalismo.geometry.{Dim, Point, Vector, _3D}
import scalismo.kernels.MatrixValuedPDKernel
import scalismo.mesh.TriangleMesh
import scalismo.numerics.Sampler
import scalismo.statisticalmodel.dataset.DataCollection

import scala.util.Try

case class GaussianProcess[D <: Dim](mean: VectorField[D], cov: MatrixValuedPDKernel[D])

case class Eigenpair[D <: Dim](eigenvalue: Double, eigenfunction: Point[D] => Vector[D])

/** A Gaussian process given by its mean and its leading eigenpairs; each eigenfunction is a kernel sum over the sampled points. */
class LowRankGaussianProcess[D <: Dim](val mean: VectorField[D], cov: MatrixValuedPDKernel[D], points: IndexedSeq[Point[D]],
                                       coefficients: DenseMatrix[Double], eigenvalues: IndexedSeq[Double]) {
  /** The eigenfunctions' values at p, one column each. */
  def basisAt(p: Point[D]): DenseMatrix[Double] = DenseMatrix.horzcat(points.map(cov.k(p, _)): _*) * coefficients
  def klBasis: IndexedSeq[Eigenpair[D]] =
    eigenvalues.indices.map(i => Eigenpair[D](eigenvalues(i), p => Vector[D](basisAt(p)(::, i).toArray)))
}

object LowRankGaussianProcess {
  /** Nyström: the n leading eigenpairs of the kernel matrix on the sampler's points, weighted by 1 / (count · density). */
  def approximateGP[D <: Dim](gp: GaussianProcess[D], sampler: Sampler[D], n: Int): LowRankGaussianProcess[D] = {
    val (points, densities) = sampler.sample().unzip
    val d = gp.cov.outputDim
    val sqrtW = DenseVector(densities.flatMap(p => Seq.fill(d)(math.sqrt(1.0 / (points.length * p)))).toArray)
    val k = DenseMatrix.vertcat(points.map(x => DenseMatrix.horzcat(points.map(gp.cov.k(x, _)): _*)): _*)
    for (i <- 0 until k.rows; j <- 0 until k.cols) k(i, j) *= sqrtW(i) * sqrtW(j)
    val eig = eigSym(k)
    val leading = (0 until k.rows).reverse.take(n).filter(eig.eigenvalues(_) > 1e-12)
    val coefficients = DenseMatrix.horzcat(leading.map(i => (eig.eigenvectors(::, i) *:* sqrtW / eig.eigenvalues(i)).toDenseMatrix.t): _*)
    new LowRankGaussianProcess(gp.mean, gp.cov, points, coefficients, leading.map(eig.eigenvalues(_)))
  }
}

/** Deformations of the reference's points: mean + Σ c_i √variance_i basis_i, point after point, x, y, z. */
case class StatisticalMeshModel(referenceMesh: TriangleMesh[_3D], mean: DenseVector[Double], basis: DenseMatrix[Double],
                                variance: DenseVector[Double])

object StatisticalMeshModel {
  def apply(referenceMesh: TriangleMesh[_3D], gp: LowRankGaussianProcess[_3D]): StatisticalMeshModel = {
    val points = referenceMesh.pointSet.points
    StatisticalMeshModel(referenceMesh, DenseVector(points.flatMap(gp.mean.f(_).data).toArray),
      DenseMatrix.vertcat(points.map(gp.basisAt): _*), DenseVector(gp.klBasis.map(_.eigenvalue).toArray))
  }

  /** Principal components of the items' deformations at the reference's points; directions without variance are left out. */
  def createUsingPCA(dataCollection: DataCollection): Try[StatisticalMeshModel] = Try {
    val reference = dataCollection.reference
    val items = dataCollection.dataItems
    require(items.nonEmpty, "no data items")
    val x = DenseMatrix(items.map(i => reference.pointSet.points.flatMap(p => (i.transformation(p) - p).data).toArray): _*)
    val mean = sum(x(::, *)).t / items.length.toDouble
    val centered = x(*, ::) - mean
    val dof = math.max(items.length - 1, 1).toDouble
    val eig = eigSym(centered * centered.t / dof)
    val kept = (0 until items.length).reverse.filter(i => eig.eigenvalues(i) > 1e-10 * math.max(eig.eigenvalues(-1), 1e-300))
    val directions = kept.map(i => (centered.t * eig.eigenvectors(::, i)) / math.sqrt(eig.eigenvalues(i) * dof))
    StatisticalMeshModel(reference, mean,
      if (kept.isEmpty) DenseMatrix.zeros[Double](mean.length, 0) else DenseMatrix.horzcat(directions.map(_.toDenseMatrix.t): _*),
      DenseVector(kept.map(eig.eigenvalues(_)).toArray))
  }
}

/** A normal distribution; a small ridge on the covariance keeps it invertible when there are fewer samples than dimensions. */
case class MultivariateNormalDistribution(mean: DenseVector[Double], cov: DenseMatrix[Double]) {
  @transient private lazy val precision = inv(cov + DenseMatrix.eye[Double](mean.length) * 1e-6)
  def mahalanobisDistance(x: DenseVector[Double]): Double = { val d = x - mean; math.sqrt(d dot (precision * d)) }
}

object MultivariateNormalDistribution {
  def estimate(samples: Seq[DenseVector[Double]]): MultivariateNormalDistribution = {
    val mean = samples.reduce(_ + _) / samples.length.toDouble
    val cov = samples.map(s => (s - mean) * (s - mean).t).reduce(_ + _) / math.max(samples.length - 1, 1).toDouble
    MultivariateNormalDistribution(mean, cov)
  }
}
