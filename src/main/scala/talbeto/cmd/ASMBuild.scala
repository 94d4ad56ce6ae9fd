/*
 * Builds an active shape model from a statistical shape model plus paired volume images and
 * meshes, and writes it to a file. apply derives the shape-model file, image, mesh and output
 * locations from a dataset's processing stages, while main takes them from command-line arguments;
 * both end in buildFromFiles. buildFromFiles reads the shape model, chooses how profile points are
 * sampled, and gets a lazy iterator of (image, transformation) pairs from makeTrainingData. It
 * then trains the model and writes it out. Images and meshes are paired by file basename, every
 * image is converted to Float voxels, and each mesh becomes a transformation from reference points
 * to the corresponding target points.
 */
package talbeto.cmd

import java.io.{File, FileFilter, FilenameFilter}

import scalismo.common.{RealSpace, Scalar}
import scalismo.geometry.{Point, _3D}
import scalismo.image.DiscreteScalarImage
import scalismo.io.{ActiveShapeModelIO, ImageIO, MeshIO, StatismoIO}
import scalismo.mesh.TriangleMesh
import scalismo.numerics.FixedPointsUniformMeshSampler3D
import scalismo.registration.Transformation
import scalismo.statisticalmodel.asm._
import scalismo.utils.Random

import scala.reflect.runtime.universe._
import scala.reflect.ClassTag

import talbeto.common.repo.{DataType, Dataset}
import talbeto.common.repo.ProcessingStage

import scala.util.{Success, Try}

import spire.math.{UByte, UShort, UInt}

object ASMBuild {
  def apply(dataset: Dataset,
            registrationDiscriminator: Option[String],
            numProfilePoints: Int,
            profileSize: Int,
            profileSpacing: Float,
            imagePreprocessor: ImagePreprocessor,
            asmName: Option[String] = None,
            ssmName: Option[String] = None,
            filter: Option[File => Boolean] = None)(implicit rand: Random): Try[Unit] = {

      // Without a discriminator the plain Registered stage is used; with one, the Registered stage
      // for that discriminator is used.
      val regDir = registrationDiscriminator match {
        case Some(discriminator) => dataset.aligned.stage(ProcessingStage.Aligned.Registered(discriminator))
        case None => dataset.aligned.stage(ProcessingStage.Aligned.Registered)
      }

      // With ssmName, the shape-model file whose basename equals it is picked, and .get throws if
      // none matches; without it, the first listed file is taken, and head throws on an empty
      // listing.
      val modelFile = ssmName match {
        case Some(name) => regDir.data(DataType.ShapeModelData).files.find(_.basename == name).get
        case None => regDir.data(DataType.ShapeModelData).files.head
      }

      val meshDir = regDir.data(DataType.MeshData)

      // Images come from the Initial aligned stage, while meshes and the shape model come from the
      // registered stage.
      val imgDir = dataset.aligned.stage(ProcessingStage.Aligned.Initial).data(DataType.VolumeCTData)

      // The boolean result of mkdirs is ignored, so an already existing directory is accepted.
      val asmDir = regDir.data(DataType.ActiveShapeModelData).directory
      asmDir.mkdirs()

      // Example: asmName Some("liver") writes liver.h5 into asmDir; None writes asm.h5.
      val outFile = asmName match {
        case Some(name) => new File(asmDir, s"$name.h5")
        case None => new File(asmDir, "asm.h5")
      }

      buildFromFiles(modelFile, imgDir, meshDir, outFile, numProfilePoints, profileSize, profileSpacing, imagePreprocessor, filter)
  }

  def buildFromFiles(ssmFile: File,
                     imagesDir: File,
                     meshesDir: File,
                     outputFile: File,
                     numProfilePoints: Int,
                     profileSize: Int,
                     profileSpacing: Float,
                     preprocessor: ImagePreprocessor,
                     overrideFilter: Option[File => Boolean] = None)(implicit rand: Random) : Try[Unit] = {
    // Failures from the .get calls inside are thrown rather than wrapped, so Success is reached
    // only after the model has been written; the block is timed under the label "total duration".
    scalismo.utils.Benchmark.benchmark({
      val ssm = StatismoIO.readStatismoMeshModel(ssmFile).get
      val featureExtractor = NormalDirectionFeatureExtractor(profileSize, profileSpacing)

      // The sampler is a function of the mesh that trainModel passes in. A positive count samples
      // that many points uniformly; zero or a negative value builds profiles at every mesh point.
      val sampler = if (numProfilePoints > 0) {
        println(s"Using uniform sampler with $numProfilePoints points")
        m: TriangleMesh[_3D] => FixedPointsUniformMeshSampler3D(m, numProfilePoints)
      } else {
        m: TriangleMesh[_3D] => {
          println(s"Building profiles at all ${m.pointSet.points.toIndexedSeq.length} points")
          new AllPointsSampler(m)
        }
      }

      // Load training data.
      val trainingData = makeTrainingData(imagesDir, meshesDir, ssm.referenceMesh, overrideFilter)
      // trainingData is an iterator, so each image and mesh is loaded only when trainModel
      // consumes it, and it can be traversed once.
      val asm = ActiveShapeModel.trainModel(ssm, trainingData, preprocessor, featureExtractor, sampler)
      ActiveShapeModelIO.writeActiveShapeModel(asm, outputFile).get
    }, "total duration")
    Success(())
  }

  def makeTrainingData(imagesDir: File, meshesDir: File, reference: TriangleMesh[_3D], overrideFilter: Option[File => Boolean] = None)
  : Iterator[(DiscreteScalarImage[_3D, Float], Transformation[_3D])] = {

    def trainingDatum(files: (File, File)) = {
      val (imageFile, meshFile) = files
      println(s"$imageFile, $meshFile")

      val image = loadImage(imageFile)
      val mesh = MeshIO.readMesh(meshFile).get
      val transform = surfaceToTransform(reference, mesh)
      (image, transform)
    }

    // Without overrideFilter, images must end in .vtk or .nii; with it, the same predicate selects
    // both images and meshes and replaces both extension checks.
    val images = overrideFilter match {
      case None => imagesDir.listFiles(new FilenameFilter { override def accept(dir: File, name: String) = name.endsWith(".vtk") || name.endsWith(".nii") })
      case Some(filter) => imagesDir.listFiles(new FileFilter { override def accept(pathname: File) = filter(pathname) })
    }
    val meshes = overrideFilter match {
      case None => meshesDir.listFiles(new FilenameFilter { override def accept(dir: File, name: String) = name.endsWith(".vtk") || name.endsWith(".h5") || name.endsWith(".stl") })
      case Some(filter) => meshesDir.listFiles(new FileFilter { override def accept(pathname: File) = filter(pathname) })
    }

    // toMap keeps one file per basename, so case1.vtk and case1.nii in the same directory collapse
    // to a single entry for "case1".
    val iMap: Map[String, File] = images.map(f => (basename(f), f)).toMap
    val mMap: Map[String, File] = meshes.map(f => (basename(f), f)).toMap
    // Only basenames present in both maps survive. Example: images {a, b} and meshes {b, c} yield
    // only the pair for b. Sorting by basename gives a fixed training order.
    val imgAndMeshFiles = iMap
      .filterKeys(n => mMap.contains(n))
      .map { case (k, v) => (v, mMap(k)) }
      .toIndexedSeq
      .sortBy(t => basename(t._1))

    println(s"Building Active Shape Model from ${imgAndMeshFiles.length} training data...")

    imgAndMeshFiles.iterator.map(trainingDatum)
  }

  /**
   * Three gc requests precede the reading, so the printed value, total minus free heap in MiB, is
   * closer to live data.
   */
  def checkMemory(): Unit = {
    System.gc()
    System.gc()
    System.gc()
    println("Memory used: " + (Runtime.getRuntime.totalMemory - Runtime.getRuntime.freeMemory) / (1024 * 1024) + " MB")
  }

  /**
   * Reads the voxel type from the file, loads the image with that element type, and converts each
   * voxel to Float; Float images are returned as read, and any unlisted type throws.
   */
  def loadImage(file: File): DiscreteScalarImage[_3D, Float] = {
    def loadAs[T: Scalar : TypeTag : ClassTag] = ImageIO.read3DScalarImage[T](file).get
    val scalar = ImageIO.ScalarType.ofFile(file).get
    import ImageIO.ScalarType
    scalar match {
      case ScalarType.Byte => loadAs[Byte].map(x => x.toFloat)
      case ScalarType.Short => loadAs[Short].map(x => x.toFloat)
      case ScalarType.Int => loadAs[Int].map(x => x.toFloat)
      case ScalarType.Float => loadAs[Float]
      case ScalarType.Double => loadAs[Double].map(x => x.toFloat)
      case ScalarType.UByte => loadAs[UByte].map(_.toFloat)
      case ScalarType.UShort => loadAs[UShort].map(_.toFloat)
      case ScalarType.UInt => loadAs[UInt].map(_.toFloat)
      case _ => throw new Exception()
    }
  }

  // Maps each point to the target point that corresponds to the closest reference point.
  def surfaceToTransform(ref: TriangleMesh[_3D], target: TriangleMesh[_3D]): Transformation[_3D] = {
    // The require keeps the point ids valid for both meshes. For each query point, the id of the
    // closest reference point selects the target point with the same id, which holds only if the
    // meshes are in correspondence. The domain is all of 3D space.
    require(ref.pointSet.numberOfPoints == target.pointSet.numberOfPoints)
    new Transformation[_3D] {
      override val f = (pt: Point[_3D]) => {
        val ptId = ref.pointSet.findClosestPoint(pt).id
        target.pointSet.point(ptId)
      }
      override def domain = RealSpace[_3D]
    }
  }

  /**
   * Cuts at the last dot: "case01.nii" gives "case01" and "a.b.vtk" gives "a.b". A name without a
   * dot makes lastIndexOf return -1, and substring then throws.
   */
  def basename(file: File): String = {
    val name = file.getName
    val dot = name.lastIndexOf(".")
    name.substring(0, dot)
  }

  def usage(): Unit = {
    println("Usage: java -jar asmbuild.jar ssmFile imagesDir meshesDir outputFile numProfilePoints profileSize profileSpacing gaussSigma")
    println()
    println("  ssmFile:          existing statistical shape model that the ASM will be based on.")
    println("  imagesDir:        directory with images (volumes). .nii and .vtk are supported.")
    println("  meshesDir:        directory with meshes (surfaces). .vtk, .h5 and .stl are supported.")
    println("  outputFile:       the file the ASM will be written to.")
    println("  numProfilePoints: the number of profile points (\"landmarks\") to sample. They will be uniformly sampled on the reference mesh.")
    println("  profileSize:      the size of every profile (number of elements). Preferrably use odd values, not even ones.")
    println("  profileSpacing:   the spacing between the profile elements (in mm). The total length of each profile will be profileSpacing * profileSize.")
    println("  gaussSigma:       standard deviation to use for gauss smoothing when preprocessing images. Set to 0 to disable smoothing.")
    println()
    println("NOTES:")
    println("  - images and meshes must be aligned with the model.")
    println("  - meshes must be in correspondence.")
    println("  - if numProfilePoints is set to 0, then ALL points are sampled (i.e., profiles are built for EVERY mesh point).")
    println("  - all image and mesh files directly in the given directories are evaluated (no recursion).")
    println("    Correspondence between image and mesh files is determined by matching the files' base names.")
  }

  /**
   * The fixed seed 42 makes uniform point sampling repeatable between runs. With fewer than eight
   * arguments, usage is printed and the process exits with status 1; malformed numbers throw
   * NumberFormatException.
   */
  def main(args: Array[String]): Unit = {
    implicit val rand = Random(42)

    if (args.length < 8) {
      usage()
      System.exit(1)
    }

    val ssmFile = new File(args(0))
    val imagesDir = new File(args(1))
    val meshesDir = new File(args(2))
    val outputFile = new File(args(3))
    val numProfilePoints = args(4).toInt
    val profileSize = args(5).toInt
    val profileSpacing = args(6).toFloat
    val gaussSigma = args(7).toFloat

    // Initialization runs before any model, image or mesh is read.
    scalismo.initialize()

    // gaussSigma goes only to the preprocessor; buildFromFiles runs without a file filter, so the
    // default extension checks apply.
    val preprocessor = GaussianGradientImagePreprocessor(gaussSigma)
    buildFromFiles(ssmFile, imagesDir, meshesDir, outputFile, numProfilePoints, profileSize, profileSpacing, preprocessor)
  }
}
