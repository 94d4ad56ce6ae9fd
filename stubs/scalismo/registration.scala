// Part of the stand-in for scalismo, which no registry here serves (see README).
package scalismo.registration

import breeze.linalg.{DenseMatrix, DenseVector, det, diag, svd}
import scalismo.common.RealSpace
import scalismo.geometry.{Dim, Point, _3D}

trait Transformation[D <: Dim] extends (Point[D] => Point[D]) with Serializable {
  val f: Point[D] => Point[D]
  def domain: RealSpace[D]
  override def apply(p: Point[D]): Point[D] = f(p)
}

object Transformation {
  def apply[D <: Dim](t: Point[D] => Point[D]): Transformation[D] = new Transformation[D] {
    val f: Point[D] => Point[D] = t
    def domain: RealSpace[D] = RealSpace[D]
  }
}

/** p -> rotation * p + translation */
case class RigidTransformation(rotation: DenseMatrix[Double], translation: DenseVector[Double]) extends Transformation[_3D] {
  val f: Point[_3D] => Point[_3D] = p => new Point[_3D]((rotation * DenseVector(p.data) + translation).toArray)
  def domain: RealSpace[_3D] = RealSpace[_3D]
  def inverse: RigidTransformation = RigidTransformation(rotation.t, -(rotation.t * translation))
}

object LandmarkRegistration {
  /** The rotation (no reflection) and translation that take each pair's first point onto its second in least squares. */
  def rigid3DLandmarkRegistration(pairs: Seq[(Point[_3D], Point[_3D])]): RigidTransformation = {
    def centroid(ps: Seq[Point[_3D]]) = ps.map(p => DenseVector(p.data)).reduce(_ + _) / ps.length.toDouble
    val (from, to) = (centroid(pairs.map(_._1)), centroid(pairs.map(_._2)))
    val h = pairs.map { case (a, b) => (DenseVector(a.data) - from) * (DenseVector(b.data) - to).t }.reduce(_ + _)
    val svd.SVD(u, _, vt) = svd(h)
    val d = math.signum(det(vt.t * u.t))
    val rotation = vt.t * diag(DenseVector(1.0, 1.0, if (d == 0) 1.0 else d)) * u.t
    RigidTransformation(rotation, to - rotation * from)
  }
}
