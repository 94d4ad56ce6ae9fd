/*
 * Filters the profiles of active shape models, keeping only those whose image features separate
 * the true surface point from nearby off-surface points in the training data. main finds each
 * model file in the repository whose basename starts with "monster" and passes its paths to work.
 * work loads the model, rebuilds training image and mesh pairs, and scores every profile on each
 * pair with profileQuality. It then averages the scores and keeps profiles that pass both
 * thresholds. The statistical model, preprocessor and feature extractor are reused unchanged in
 * the written model.
 */
package talbeto.cmd

import java.io.File

import scalismo.common.PointId
import scalismo.geometry._3D
import scalismo.image.DiscreteScalarImage
import scalismo.io.ActiveShapeModelIO
import scalismo.mesh.TriangleMesh
import scalismo.statisticalmodel.asm.{ActiveShapeModel, NormalDirectionFeatureExtractor, ProfileId, Profiles}
import talbeto.cmd.ASMBuild.makeTrainingData
import talbeto.common.repo.DataType.{ActiveShapeModelData, MeshData, VolumeCTData}
import talbeto.common.repo.ProcessingStage.Aligned.{Initial, Registered}
import talbeto.common.repo.Repository

import scala.collection.immutable.IndexedSeq

object ASMProfileFilter {

  /**
   * Offsets -3 to 3, skipping 0, give six off-surface samples per profile, each a whole multiple
   * of the profile spacing along the normal.
   */
  val OutsideCountEachSide = 3
  /**
   * A profile is kept only if its mean quality over all training pairs reaches AvgThreshold and
   * its worst single quality reaches MinThreshold.
   */
  val AvgThreshold = 8.0
  val MinThreshold = 4.0

  def usage(): Unit = {
    println("usage: ProfileSelection asmFile imagesDir meshesDir outputModel")
  }

  /**
   * quality is the mean off-surface Mahalanobis distance divided by the distance at the mesh
   * point; distOnGroundTruth is that mesh-point distance.
   */
  case class ProfilePtQuality(profileId: ProfileId, pointId: PointId, quality: Double, distOnGroundTruth: Double)
  case class AvgProfilePtQuality(profileId: ProfileId, pointId: PointId, quality: Double, minQuality: Double, avgDistOnGroundTruth: Double)

  def main(args: Array[String]): Unit = {
    val regId = "try1"

    val shape = Repository.Shapes("mandible").dataset("pddca").aligned
    val asmDir = shape.stage(Registered(regId)).data(ActiveShapeModelData)
    val images = shape.stage(Initial).data(VolumeCTData).directory.getAbsolutePath
    val meshes = shape.stage(Registered(regId)).data(MeshData).directory.getAbsolutePath

    for (df <- asmDir.files) {
      if (df.basename.startsWith("monster")) {
        val inModel = df.getAbsolutePath
        // An input named "monsterX" produces "filteredX.h5" in the same directory.
        val outModel = new File(df.getParentFile, df.basename.replace("monster",
          "filtered") + ".h5").getCanonicalPath
        println("working on: " + inModel)
        work(Array(inModel, images, meshes, outModel))
      }
    }
  }

  def work(args: Array[String]): Unit = {
    scalismo.initialize()

    if (args.length < 4) {
      usage()
      System.exit(1)
    }
    val asmFile = new File(args(0))
    val imagesDir = new File(args(1)) // directory with all the images
    val meshesDir = new File(args(2)) // directory with corresponding meshes
    val newASMFile = new File(args(3)) // asm model to write

    scalismo.initialize()
    val asm = ActiveShapeModelIO.readActiveShapeModel(asmFile).get

    // Only NormalDirectionFeatureExtractor exposes a spacing; any other extractor gets a step of
    // 1.0 for the off-surface samples.
    val profileSpacing: Double = asm.featureExtractor match {
      case norm: NormalDirectionFeatureExtractor => norm.spacing
      case _ => 1.0
    }
    println("spacing " + profileSpacing)

    // The reference mesh is moved by each pair's transform, so every training mesh keeps the
    // model's point ids.
    val trainingData = makeTrainingData(imagesDir, meshesDir, asm.statisticalModel.referenceMesh).map { case (image, transform) => (image, asm.statisticalModel.referenceMesh.transform(transform)) }

    val profilePointsQualities = trainingData.map { imageAndMesh =>
      profileQuality(asm, imageAndMesh._2, imageAndMesh._1, profileSpacing.toFloat)
    }.toIndexedSeq

    // Profiles whose mean quality is NaN are dropped before sorting and filtering.
    val overallProfilePointsQuality: Seq[AvgProfilePtQuality] = asm.profiles.ids.map {
      id => {

        // Each score vector is indexed by id.id, so position i in every vector is expected to hold
        // the profile whose id is i.
        val qualityAtId = profilePointsQualities.map{qualityVector => qualityVector(id.id).quality}
        val groundTruthDistAtId = profilePointsQualities.map{qualityVector => qualityVector(id.id).distOnGroundTruth}

        // min needs at least one training pair, or it throws.
        val minQualityAtId = qualityAtId.min
        val avgQualityAtId = qualityAtId.sum / profilePointsQualities.length.toDouble
        val avgGroundTruthDistAtId = groundTruthDistAtId.sum / profilePointsQualities.length.toDouble

        AvgProfilePtQuality(id, asm.profiles(id).pointId, avgQualityAtId, minQualityAtId, avgGroundTruthDistAtId)
      }
    }.filterNot(_.quality.isNaN)

    println("profiles sorted by quality (best are last, NaNs were removed, only 50 best):")
    // Sorting ascending by min plus mean and taking the last 50 prints only the 50 strongest
    // profiles.
    val sorted = overallProfilePointsQuality.sortBy(q => q.minQuality + q.quality).takeRight(50)
    sorted.foreach(println)

    // *** filter profiles ***
    val bestProfiles = overallProfilePointsQuality.filter(pq => pq.quality >= AvgThreshold && pq.minQuality >= MinThreshold)

    // Kept profiles stay in their original order.
    val (newPtIds, newProfiles) = bestProfiles.map { p => (p.pointId, asm.profiles(p.profileId)) }.unzip

    println("keeping " + newProfiles.size + " profiles: " + newPtIds)

    val newAsm = ActiveShapeModel(asm.statisticalModel, Profiles(newProfiles.to[IndexedSeq]), asm.preprocessor, asm.featureExtractor)
    ActiveShapeModelIO.writeActiveShapeModel(newAsm, newASMFile).get
    println("wrote: " + newASMFile)
  }

  def profileQuality(asm: ActiveShapeModel,
                     trainingMesh: TriangleMesh[_3D],
                     trainingImage: DiscreteScalarImage[_3D, Float],
                     profileSpacing: Float): IndexedSeq[ProfilePtQuality] = {

    val preprocessedImg = asm.preprocessor(trainingImage)
    val profilePointsQuality = for {
      (profile, id) <- asm.profiles.ids.map(id => (asm.profiles(id), id)) // all profiles along with their profile ids

    } yield {
      val profilePt = trainingMesh.pointSet.point(profile.pointId)
      // If the extractor returns no feature, the distance becomes 10000.0, a large penalty.
      val distOnCorrectPoint = asm.featureExtractor(preprocessedImg, profilePt, trainingMesh, profile.pointId).map { featureOnCorrectPoint =>
        profile.distribution.mahalanobisDistance(featureOnCorrectPoint)
      }.getOrElse(10000.0)

      val outsideDists = for {
        outsideNormalDist <- -OutsideCountEachSide to OutsideCountEachSide if outsideNormalDist != 0
      } yield {
        // The normal is taken from the vertex closest to profilePt.
        val outsidePoint = profilePt + trainingMesh.vertexNormals(trainingMesh.pointSet.findClosestPoint(profilePt).id) * outsideNormalDist * profileSpacing
        asm.featureExtractor(preprocessedImg, outsidePoint, trainingMesh, profile.pointId).map { featureOutside =>
          profile.distribution.mahalanobisDistance(featureOutside)
        }.getOrElse(10000.0)
      }
      val outsideAvgDist = outsideDists.sum / outsideDists.size.toDouble

      // Example: an off-surface average of 12.0 with 1.5 at the mesh point gives 8.0, which just
      // meets AvgThreshold. If every feature is missing, the ratio is 10000/10000 = 1.0.
      ProfilePtQuality(id, profile.pointId, outsideAvgDist / distOnCorrectPoint, distOnCorrectPoint)
    }
    profilePointsQuality.to[IndexedSeq]
  }
}
