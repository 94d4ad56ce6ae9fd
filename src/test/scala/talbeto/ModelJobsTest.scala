/*
 * Checks the model-building commands on scaled spheres. It covers a PCA shape model from meshes in
 * correspondence, an active shape model trained on matching CT balls, and profile filtering by
 * quality. It also covers a Gaussian process model written under /tmp. The companion object builds
 * the shared dataset and the ASM file lazily, once, for the tests that use them. The Gaussian
 * process test and the PCA test make their own inputs instead.
 */
package talbeto

import java.io.File

import org.junit.Assert._
import org.junit.Test
import scalismo.geometry.{Point, _3D}
import scalismo.io.{ActiveShapeModelIO, MeshIO, StatismoIO}
import scalismo.statisticalmodel.asm.GaussianGradientImagePreprocessor
import scalismo.utils.Random
import talbeto.TestData._
import talbeto.cmd.{ASMBuild, ASMProfileFilter, BuildPCAModel, BuildRegistrationModel}
import talbeto.common.repo.DataType._
import talbeto.common.repo.ProcessingStage.Aligned
import talbeto.common.repo.Dataset

object ModelJobsTest {
  /**
   * A fixed seed for any code here that takes an implicit Random, so its draws repeat from run to
   * run.
   */
  implicit val rand: Random = Random(42)
  /**
   * About 300 points, TestData.sphere's default; every fixture mesh is a scaled copy of it.
   */
  val reference = sphere(10)
  val radii = Seq(8, 9, 11, 12)

  /** Balls of a few radii as CT volumes in aligned/initial, their surfaces in correspondence in registered-t, and a shape model of those. */
  lazy val dataset: Dataset = {
    val dataset = Dataset(tempDir())
    // Registered("t") places the stage in aligned/registered-t, with its reference mesh under
    // registered-t/reference.
    val registered = dataset.aligned.stage(Aligned.Registered("t"))
    write(reference, registered.reference.data(MeshData), "reference.vtk")
    for (r <- radii) {
      // Scaling about the origin by r/10 keeps every point's index, so the meshes stay in
      // correspondence with the reference; for r = 8 the point (10, 0, 0) becomes (8, 0, 0).
      write(reference.transform(p => Point(p.x * r / 10, p.y * r / 10, p.z * r / 10)), registered.data(MeshData), s"ball$r.vtk")
      // Each CT ball gets the same basename as its mesh, ball8 and so on, so that images and
      // meshes can be paired by name.
      write(ball(r, value = 100), dataset.aligned.stage(Aligned.Initial).data(VolumeCTData), s"ball$r.nii")
    }
    // get makes a failed build throw, so no test runs on a half-built fixture.
    BuildPCAModel(dataset, registered).get
    dataset
  }
  /**
   * A def, but every call names the same folder, registered-t.
   */
  def registered = dataset.aligned.stage(Aligned.Registered("t"))
  lazy val asmFile: File = {
    // Expected to write registered-t/asm/monster1.h5; the 5 is the profile length that the profile
    // test checks.
    ASMBuild(dataset, Some("t"), 0, 5, 1f, GaussianGradientImagePreprocessor(1.0), Some("monster1")).get
    new File(registered.data(ActiveShapeModelData), "monster1.h5")
  }
}

class ModelJobsTest {
  import ModelJobsTest._

  @Test def buildsAGaussianProcessModelOfTheReferenceMesh(): Unit = {
    // Run with no arguments, the command is expected to read /tmp/sgl_ref.stl and write
    // /tmp/sgl-gaussian.h5.
    write(reference, new File("/tmp"), "sgl_ref.stl")
    val output = new File("/tmp/sgl-gaussian.h5")
    // Removes any model left by an earlier run before the path is blocked.
    output.delete()
    output.mkdir() // a folder where the model file should go: the write fails
    // main must let the IOException out rather than end normally; the finally removes the blocking
    // folder, empty so delete works, before the real run.
    try { BuildRegistrationModel.main(Array()); fail("a failed write ended normally") }
    catch { case _: java.io.IOException => } finally output.delete()
    BuildRegistrationModel.main(Array())
    val model = StatismoIO.readStatismoMeshModel(output).get
    // The model's reference must have as many points as the mesh read back from the .stl file.
    assertEquals(MeshIO.readMesh(new File("/tmp/sgl_ref.stl")).get.pointSet.numberOfPoints, model.referenceMesh.pointSet.numberOfPoints)
    val variances = model.variance.toArray.toSeq
    // Exactly 100 components, each with positive variance, ordered from largest to smallest.
    assertEquals(100, variances.length)
    assertTrue(variances.forall(_ > 0))
    assertEquals(variances.sorted.reverse, variances)
  }

  @Test def firstPrincipalComponentHoldsTheStretchOfRigidlyMovedShapes(): Unit = {
    val dataset = Dataset(tempDir())
    val registered = dataset.aligned.stage(Aligned.Registered("pca"))
    write(reference, registered.reference.data(MeshData), "reference.vtk")
    // Each shape is stretched along x by its factor, turned i radians about z and shifted by (i,
    // 0, -i); for i = 0 and stretch 0.8, (10, 0, 0) becomes (8, 0, 0).
    for ((stretch, i) <- Seq(0.8, 0.9, 1.1, 1.3).zipWithIndex) {
      val (c, s) = (math.cos(i), math.sin(i))
      write(reference.transform(p => Point(c * p.x * stretch - s * p.y + i, s * p.x * stretch + c * p.y, p.z - i)), registered.data(MeshData), s"s$i.vtk")
    }
    // Named "pca", so the model is expected at registered-pca/shapemodel/pca.h5.
    BuildPCAModel(dataset, registered, "pca").get
    val variance = ShapeModelData.load(new File(registered.data(ShapeModelData), "pca.h5")).get.variance.toArray
    // Apart from rotation and shift the shapes differ only in stretch, so over 99% of the variance
    // must lie in the first component.
    assertTrue(variance.mkString(" "), variance.head / variance.sum > 0.99)

    // A sphere of about 200 points cannot correspond to the shapes of about 300, so a build over
    // this folder must now fail.
    write(sphere(10, 200), registered.data(MeshData), "other.vtk")
    assertTrue(BuildPCAModel(dataset, registered, "failed").isFailure)
  }

  @Test def buildsAProfileOfTheAskedSizeAtEveryPoint(): Unit = {
    val asm = ActiveShapeModelIO.readActiveShapeModel(asmFile).get
    // points that the decimation split share their place, and so their profile
    assertEquals(reference.pointSet.points.map(_.toArray.toSeq).distinct.length, asm.profiles.ids.length)
    val image = ASMBuild.loadImage(new File(dataset.aligned.stage(Aligned.Initial).data(VolumeCTData), "ball8.nii"))
    val mesh = MeshIO.readMesh(new File(registered.data(MeshData), "ball8.vtk")).get
    // At each profile's point of the ball8 mesh, the feature vector from the preprocessed ball8
    // image must have 5 entries, the profile length the fixture asked for.
    for (id <- asm.profiles.ids; p = asm.profiles(id).pointId)
      assertEquals(5, asm.featureExtractor(asm.preprocessor(image), mesh.pointSet.point(p), mesh, p).get.length)
  }

  @Test def keepsOnlyProfilesThatMeetBothThresholds(): Unit = {
    // Written beside the ASM file, in registered-t/asm.
    val out = new File(asmFile.getParentFile, "filtered1.h5")
    val images = dataset.aligned.stage(Aligned.Initial).data(VolumeCTData)
    // Arguments in order: ASM file, CT folder, mesh folder, output file.
    ASMProfileFilter.work(Array(asmFile.getPath, images.getPath, registered.data(MeshData).getPath, out.getPath))
    val asm = ActiveShapeModelIO.readActiveShapeModel(asmFile).get
    val kept = ActiveShapeModelIO.readActiveShapeModel(out).get
    // Rebuilds the expected selection, one quality table per pair of training image and
    // transformed reference mesh, each indexed by profile id.
    val qualities = ASMBuild.makeTrainingData(images, registered.data(MeshData), asm.statisticalModel.referenceMesh).map { case (image, t) =>
      ASMProfileFilter.profileQuality(asm, asm.statisticalModel.referenceMesh.transform(t), image, 1f)
    }.toIndexedSeq
    val good = asm.profiles.ids.filter { id =>
      val q = qualities.map(_(id.id).quality)
      // A profile is kept when its mean quality over all pairs reaches AvgThreshold and its worst
      // quality reaches MinThreshold.
      q.sum / q.length >= ASMProfileFilter.AvgThreshold && q.min >= ASMProfileFilter.MinThreshold
    }.map(asm.profiles(_).pointId)
    // Some but not all profiles must pass, so both the kept and the dropped case occur.
    assertTrue(good.nonEmpty && good.length < asm.profiles.ids.length)
    // The filtered model must hold exactly these point ids, in the same order.
    assertEquals(good, kept.profiles.ids.map(kept.profiles(_).pointId))
  }
}
