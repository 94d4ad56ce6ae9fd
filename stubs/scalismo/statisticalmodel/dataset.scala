// Part of the stand-in for scalismo, which no registry here serves (see README).
package scalismo.statisticalmodel.dataset

import scalismo.geometry.{Point, _3D}
import scalismo.mesh.TriangleMesh
import scalismo.registration.{LandmarkRegistration, RigidTransformation, Transformation}

case class DataItem(info: String, transformation: Transformation[_3D])

case class DataCollection(reference: TriangleMesh[_3D], dataItems: Seq[DataItem])

object DataCollection {
  /** Generalized Procrustes alignment: each item's shape moved rigidly onto the mean shape, until the mean settles. */
  def gpa(dataCollection: DataCollection, maxIterations: Int = 10): DataCollection = {
    val points = dataCollection.reference.pointSet.points
    val shapes = dataCollection.dataItems.map(item => points.map(item.transformation))
    def meanOf(aligned: Seq[IndexedSeq[Point[_3D]]]) = points.indices.map { i =>
      new Point[_3D]((0 to 2).map(d => aligned.map(_(i).data(d)).sum / aligned.length).toArray)
    }
    def align(mean: IndexedSeq[Point[_3D]]) = shapes.map(s => LandmarkRegistration.rigid3DLandmarkRegistration(s.zip(mean)))
    def round(mean: IndexedSeq[Point[_3D]], left: Int): Seq[RigidTransformation] = {
      val rigid = align(mean)
      val next = meanOf(shapes.zip(rigid).map { case (s, r) => s.map(r) })
      val moved = mean.zip(next).map { case (a, b) => (a - b).norm }.foldLeft(0.0)(math.max)
      if (left <= 1 || moved < 1e-6) rigid else round(next, left - 1)
    }
    val rigid = if (shapes.isEmpty) Nil else round(meanOf(shapes), maxIterations)
    dataCollection.copy(dataItems = dataCollection.dataItems.zip(rigid).map { case (item, r) =>
      item.copy(transformation = Transformation[_3D](p => r(item.transformation(p))))
    })
  }
}
