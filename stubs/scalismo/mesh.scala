// Part of the stand-in for scalismo, which no registry here serves (see README).
package scalismo.mesh

import scalismo.common.PointId
import scalismo.geometry.{Dim, Point, Vector, _3D}
import scalismo.utils.{MeshConversion, Random}
import vtk.{vtkPoints, vtkPolyData, vtkSelectEnclosedPoints}

case class PointWithId[D <: Dim](point: Point[D], id: PointId)

case class PointSet[D <: Dim](points: IndexedSeq[Point[D]]) {
  def numberOfPoints: Int = points.length
  def point(id: PointId): Point[D] = points(id.id)
  def findClosestPoint(p: Point[D]): PointWithId[D] = {
    val i = points.indices.minBy { i =>
      val q = points(i).data
      var (sum, d) = (0.0, 0)
      while (d < q.length) { sum += (q(d) - p.data(d)) * (q(d) - p.data(d)); d += 1 }
      sum
    }
    PointWithId(points(i), PointId(i))
  }
}

/** A surface of triangles; each triangle is three point indices, counter-clockwise seen from outside. */
case class TriangleMesh[D <: Dim](pointSet: PointSet[D], triangles: IndexedSeq[(Int, Int, Int)]) {
  private def cross(a: Vector[D], b: Vector[D]) = Vector[D](Array(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x))
  /** Each triangle's normal, as long as twice its area. */
  def triangleNormals: IndexedSeq[Vector[D]] = triangles.map { case (a, b, c) =>
    val p = pointSet.points
    cross(p(b) - p(a), p(c) - p(a))
  }
  def area: Double = triangleNormals.map(_.norm / 2).sum
  @transient private lazy val normals = {
    val sums = Array.fill(pointSet.numberOfPoints)(Vector[D](Array(0.0, 0.0, 0.0)))
    for (((a, b, c), n) <- triangles.zip(triangleNormals); i <- Seq(a, b, c)) sums(i) = sums(i) + n
    sums.map(n => if (n.norm > 0) n * (1 / n.norm) else n)
  }
  /** The unit normal at a point: the area-weighted mean of the normals of the triangles around it. */
  def vertexNormals(id: PointId): Vector[D] = normals(id.id)
  def transform(t: Point[D] => Point[D]): TriangleMesh[D] = TriangleMesh(PointSet(pointSet.points.map(t)), triangles)
}

object MeshMetrics {
  private val Samples = 20000

  /** 2|A∩B| / (|A| + |B|) of the volumes the two closed surfaces enclose, from random points in the box that holds both. */
  def diceCoefficient(m1: TriangleMesh[_3D], m2: TriangleMesh[_3D])(implicit rand: Random): Double = {
    val all = m1.pointSet.points ++ m2.pointSet.points
    val (lo, hi) = ((0 to 2).map(d => all.map(_.data(d)).min), (0 to 2).map(d => all.map(_.data(d)).max))
    val points = new vtkPoints()
    for (_ <- 0 until Samples) {
      val p = (0 to 2).map(d => lo(d) + rand.scalaRandom.nextDouble() * (hi(d) - lo(d)))
      points.InsertNextPoint(p(0), p(1), p(2))
    }
    val sample = new vtkPolyData()
    sample.SetPoints(points)
    def inside(m: TriangleMesh[_3D]) = {
      val select = new vtkSelectEnclosedPoints()
      select.SetInputData(sample)
      select.SetSurfaceData(MeshConversion.meshToVtkPolyData(m))
      select.Update()
      (0 until Samples).map(select.IsInside(_) == 1)
    }
    val (in1, in2) = (inside(m1), inside(m2))
    2.0 * in1.zip(in2).count { case (a, b) => a && b } / (in1.count(identity) + in2.count(identity))
  }
}
