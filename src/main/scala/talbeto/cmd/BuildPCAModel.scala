/*
 * Builds a statistical shape model from registered meshes. The reference mesh and each registered
 * mesh that passes the filter are read, and each mesh becomes a transformation from the reference.
 * The collection is Procrustes-aligned, and PCA on it gives the model, which is written as an HDF5
 * file. Failures inside the for-comprehension end as a Failure instead of being thrown.
 */
package talbeto.cmd

import scalismo.common.RealSpace
import scalismo.geometry.{Point, _3D}
import scalismo.io.{MeshIO, StatismoIO}
import scalismo.mesh.TriangleMesh
import scalismo.registration.Transformation
import scalismo.statisticalmodel.StatisticalMeshModel
import scalismo.statisticalmodel.dataset.{DataCollection, DataItem}
import scalismo.utils.Random
import talbeto.common.repo.DataType.MeshData
import talbeto.common.repo._
import java.io.File

import scala.util.Try

object BuildPCAModel {

  def apply(
             dataset: Dataset,
             registered: ProcessingStage.Aligned.Registered,
             modelBaseName: String = "pcamodel",
             filter: DataFile => Boolean = _ => true)(implicit rand: Random): Try[Unit] = {

    val modelName=s"${modelBaseName}.h5"

    val dataDir = registered.data(MeshData)

    //create model dir
    val modelDir=registered.data(DataType.ShapeModelData)
    modelDir.mkdirs()
    val modelFile= new File(modelDir, modelName)

    // Only the first file of the reference stage's mesh data is read as the reference.
    for {referenceMesh <- MeshIO.readMesh(registered.reference.data(MeshData).files.head)
         transformations = dataDir.files.filter(filter).map(f => surfaceToTransform(referenceMesh, MeshData.load(f).get))
         items = transformations.map(s => new DataItem("reg", s))
         dataColl = new DataCollection(referenceMesh, items)
         realigned = DataCollection.gpa(dataColl)
         model <- StatisticalMeshModel.createUsingPCA(realigned)
         _ <- StatismoIO.writeStatismoMeshModel(model, modelFile)
         } yield ()


  }

  // Maps a point to the target point that shares the id of the closest reference point
  def surfaceToTransform(ref : TriangleMesh[_3D], target : TriangleMesh[_3D]) : Transformation[_3D] = {
    // Points correspond by id, so both meshes need the same point count, or require throws
    // IllegalArgumentException.
    require(ref.pointSet.numberOfPoints == target.pointSet.numberOfPoints)
    new Transformation[_3D] {

      val f : Point[_3D] => Point[_3D]= (pt : Point[_3D]) => {
        // A point snaps to its nearest reference vertex: a point closest to vertex 7 returns
        // target vertex 7.
        val ptId = ref.pointSet.findClosestPoint(pt).id
        target.pointSet.point(ptId)
      }

      override def domain: RealSpace[_3D] = RealSpace[_3D]
    }
  }

  def main(args: Array[String]): Unit = {

    // The fixed seed makes runs repeatable, and scalismo is initialized before any mesh IO.
    implicit val rand = Random(42)
    scalismo.initialize()

    val dataset = Repository.Shapes("mandible").dataset("pddca")
    val registered = dataset.aligned.stage(ProcessingStage.Aligned.Registered("global-gauss-800"))

    // get rethrows any failure, so the program stops with that error.
    BuildPCAModel(dataset, registered).get
  }
}
