/*
 * Makes a sampler that returns every vertex of a triangle mesh as a sample, each with weight one
 * over the mesh's surface area, and reports the whole mesh area as the sampled region.
 */
package talbeto.cmd

import scalismo.geometry.{ Point, _3D }
import scalismo.mesh.TriangleMesh
import scalismo.numerics.Sampler

private class AllPointsSampler(mesh: TriangleMesh[_3D]) extends Sampler[_3D] {
  override val numberOfPoints = mesh.pointSet.points.toSeq.length

  val p = 1.0 / mesh.area

  override val volumeOfSampleRegion = mesh.area

  override def sample(): IndexedSeq[(Point[_3D], Double)] = {
    mesh.pointSet.points.map { pt => (pt, p) }.toIndexedSeq

  }

}
