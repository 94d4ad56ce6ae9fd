// Part of the stand-in for scalismo, which no registry here serves (see README).
package scalismo.numerics

import scalismo.geometry.{Dim, Point, _3D}
import scalismo.mesh.TriangleMesh
import scalismo.utils.Random

import scala.collection.Searching._

/** Points with the probability density they were drawn with. */
trait Sampler[D <: Dim] {
  def numberOfPoints: Int
  def volumeOfSampleRegion: Double
  def sample(): IndexedSeq[(Point[D], Double)]
}

private[numerics] object UniformSurface {
  /** A triangle chosen by its area, then a uniform point in it. */
  def points(mesh: TriangleMesh[_3D], n: Int, random: scala.util.Random): IndexedSeq[Point[_3D]] = {
    val cumulative = mesh.triangleNormals.map(_.norm).scanLeft(0.0)(_ + _).tail
    val p = mesh.pointSet.points
    IndexedSeq.fill(n) {
      val (a, b, c) = mesh.triangles(math.min(cumulative.search(random.nextDouble() * cumulative.last).insertionPoint, cumulative.length - 1))
      val (r1, r2) = (math.sqrt(random.nextDouble()), random.nextDouble())
      p(a) + (p(b) - p(a)) * (r1 * (1 - r2)) + (p(c) - p(a)) * (r1 * r2)
    }
  }
}

class UniformMeshSampler3D(mesh: TriangleMesh[_3D], val numberOfPoints: Int, seed: Int) extends Sampler[_3D] {
  val volumeOfSampleRegion: Double = mesh.area
  def sample(): IndexedSeq[(Point[_3D], Double)] =
    UniformSurface.points(mesh, numberOfPoints, new scala.util.Random(seed)).map(p => (p, 1.0 / volumeOfSampleRegion))
}

/** Draws its points once; each sample() gives the same ones. */
case class FixedPointsUniformMeshSampler3D(mesh: TriangleMesh[_3D], numberOfPoints: Int)(implicit rand: Random) extends Sampler[_3D] {
  val volumeOfSampleRegion: Double = mesh.area
  private val points = UniformSurface.points(mesh, numberOfPoints, rand.scalaRandom)
  def sample(): IndexedSeq[(Point[_3D], Double)] = points.map(p => (p, 1.0 / volumeOfSampleRegion))
}
