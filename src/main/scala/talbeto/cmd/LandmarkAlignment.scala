/*
 * Rigidly aligns every subject of a dataset to one reference subject using named landmarks, then
 * writes the aligned meshes, volumes and landmark files to the dataset's aligned initial stage.
 * alignAll collects landmark files and representation files from raw entries outside the supplied
 * stage and groups them by basename into Subject values. It then loads the reference subject's
 * data and calls alignSubject once per subject, in order. alignSubject estimates a rigid transform
 * from landmarks shared with the reference. Meshes and landmarks are mapped forward through that
 * transform, and volumes are resampled through its inverse onto a grid that covers the transformed
 * bounding box.
 */
package talbeto.cmd

import java.io.File

import scalismo.common.Scalar
import scalismo.geometry._3D
import scalismo.geometry.{Landmark, Point}
import scalismo.image.{DiscreteImageDomain, DiscreteScalarImage}
import scalismo.io.{ImageIO, LandmarkIO, MeshIO}
import scalismo.registration.LandmarkRegistration
import scalismo.utils.Benchmark
import talbeto.common.repo.DataType._
import talbeto.common.repo.ProcessingStage.Aligned
import talbeto.common.repo.ProcessingStage.Raw
import talbeto.common.repo._
import spire.math.{UByte, UInt, UShort}

import scala.reflect.ClassTag
import scala.reflect.runtime.universe.TypeTag
import scala.util.{Failure, Success, Try}

object LandmarkAlignment {

  def main(args: Array[String]): Unit = {

    val referenceName = "pddca-0001"
    val structureName = "mandible"
    val datasetName = "pddca"

    val dataset = Repository.Shapes(structureName).dataset(datasetName)

    // these are the types that will be aligned
    val dataTypes = List(VolumeCTData, MeshData, LandmarksData)

    alignAll(dataset, referenceName, dataTypes)
  }

  def alignAll(dataset: Dataset, referenceName: String, dataTypes: List[DataType], overwrite: Boolean = true): Unit = {
    scalismo.initialize()

    val raw = dataset.raw

    // landmarks
    val allLandmarks = raw.find {
      // Only non-supplied raw entries of landmark type count, so each subject is keyed by one of
      // these landmark files.
      d => d.stage.name != Raw.Supplied.Name && d.dataType == LandmarksData
    }.flatMap(_.files)

    println("landmarks " + allLandmarks.map(_.filename))

    // ct images / meshes
    val allRepresentations = raw.find {
      // When dataTypes includes LandmarksData, as main passes it, the landmark files also appear
      // here as representations and are written through the LandmarksData branch below.
      d => d.stage.name != Raw.Supplied.Name && dataTypes.contains(d.dataType)
    }.flatMap(_.files)

    // subjects: each landmark file with the representations of the same basename
    val allSubjects = allLandmarks.map { lm =>
      val r = allRepresentations.filter(_.basename == lm.basename)
      val map = r.map(d => (d.dataType, d.basename)).groupBy(_._1)
      // Each data type may occur at most once per basename: two mesh files named "pddca-0002"
      // would fail here with IllegalArgumentException.
      require(map.values.forall(_.length == 1))
      Subject(lm, r)
    }

    // load everything from reference
    val referenceSubject = allSubjects.find(_.landmarks.basename == referenceName).get
    // Reference files that fail to load are dropped silently, so only the landmark entry is
    // checked afterwards.
    val references: Map[DataType, DataType#Data] =
      (referenceSubject.landmarks :: referenceSubject.representations)
        .map(df => (df.dataType, df.dataType.load(df)))
        .filter(_._2.isSuccess)
        .map { case (k, v) => (k, v.get) }
        .toMap

    require(references.get(LandmarksData).isDefined)

    val out = dataset.aligned.stage(Aligned.Initial)

    // The reference subject is included too and is aligned to itself.
    allSubjects.foreach { s =>
      alignSubject(out, s, references, overwrite)
    }
  }

  def alignSubject(outDirectory: Aligned, subject: Subject, references: Map[DataType, DataType#Data], overwrite: Boolean): Unit = {
    println(s"aligning subject: ${subject.landmarks.basename}")
    // calc transform
    val transformation = {
      (subject.landmarks.dataType.load(subject.landmarks).asInstanceOf[Try[List[Landmark[_3D]]]],
        references.get(LandmarksData).asInstanceOf[Option[List[Landmark[_3D]]]]) match {
        case (Success(tgt), Some(ref)) =>
          // Only ids present in both lists are paired, in the subject's order, as (subject point,
          // reference point), so the transform maps subject space onto reference space.
          val commonLmNames = tgt.map(_.id).intersect(ref.map(_.id))
          val landmarksPairs = commonLmNames.map(name => (tgt.find(_.id == name).get.point, ref.find(_.id == name).get.point))
          Some(LandmarkRegistration.rigid3DLandmarkRegistration(landmarksPairs.toIndexedSeq))
        // A failed load of the subject's landmarks, or no reference landmarks, yields None and
        // nothing is written for this subject.
        case _ => None
      }
    }

    transformation match {
      case None =>
        println("Something went wrong while calculating the transformation")

      case Some(transform) =>
        subject.representations.foreach { inFile =>

          val dir = outDirectory.data(inFile.dataType)
          dir.directory.mkdirs()
          // The output name is the input basename plus the data type's default extension, inside a
          // per-type directory created just before.
          val outFile = new File(dir, inFile.basename + inFile.dataType.defaultExtension)

          // The method is generic over the voxel type so each ImageIO scalar type below can reuse
          // the same resampling; Benchmark times it.
          def work[A: Scalar : TypeTag : ClassTag](image: DiscreteScalarImage[_3D, A]): Unit = Benchmark.benchmark {
            print(s"aligning ${inFile.dataType}... ")
            val contImage =
              // Label maps use degree-0 interpolation so output voxels keep existing label values,
              // and other volumes use degree-3 interpolation.
              if (inFile.dataType == VolumeLabelMapData)
                image.interpolate(0)
              else
                image.interpolate(3)

            // since rigid transform, it is enough to transform the corners
            val (o1, o2) = (image.domain.boundingBox.origin, image.domain.boundingBox.oppositeCorner)
            // Min and max order the two box corners per axis, whichever corner is stored first.
            val (xMin, xMax, yMin, yMax, zMin, zMax): (Double, Double, Double, Double, Double, Double) =
              (math.min(o1.x, o2.x), math.max(o1.x, o2.x), math.min(o1.y, o2.y), math.max(o1.y, o2.y), math.min(o1.z, o2.z), math.max(o1.z, o2.z))
            val originalPoints: Seq[Point[_3D]] =
              Seq[Point[_3D]](Point(xMin, yMin, zMin), Point(xMax, yMin, zMin), Point(xMax, yMin, zMax), Point(xMin, yMin, zMax),
                Point(xMin, yMax, zMax), Point(xMin, yMax, zMin), Point(xMax, yMax, zMin), Point(xMax, yMax, zMax))
            val transformedPoints: Seq[Point[_3D]] = originalPoints.map(transform)

            // The new box is the axis-aligned hull of the eight transformed corners: a cube
            // rotated 45° about z grows wider in x and y.
            val newOrigin = Point(transformedPoints.minBy(_.x).x, transformedPoints.minBy(_.y).y, transformedPoints.minBy(_.z).z)
            val newOpposite = Point(transformedPoints.maxBy(_.x).x, transformedPoints.maxBy(_.y).y, transformedPoints.maxBy(_.z).z)
            val newBoundingBox = scalismo.common.BoxDomain(newOrigin, newOpposite)

            // The original spacing is kept, so a larger box gives more voxels.
            val domain = DiscreteImageDomain[_3D](newBoundingBox, image.domain.spacing)

            val inverse = transform.inverse
            // Each output grid point p takes the source value at inverse(p), and points falling
            // outside the source image get 0.
            val alignedImage = contImage.compose(inverse).sample(domain, 0f)

            ImageIO.writeNifti(alignedImage, outFile) match {
              case Success(_) => println(s"ok: $outFile")
              case Failure(ex) => ex.printStackTrace()
            }
          }

          // Existing outputs are skipped only when overwrite is false.
          if (!overwrite && outFile.exists()) {
            println(s"Skipping existing file: $outFile")
          } else {
            inFile.dataType match {

              case MeshData =>
                MeshData.load(inFile) match {
                  case Success(mesh) =>
                    print(s"aligning ${inFile.dataType}... ")
                    val outMesh = mesh.transform(transform)
                    MeshIO.writeMesh(outMesh, outFile) match {
                      case Success(_) => println(s"ok: $outFile")
                      case Failure(ex) => ex.printStackTrace()
                    }
                  case Failure(ex) => ex.printStackTrace()
                }

              case dt: VolumeDataType =>
                dt.load(inFile) match {
                  case Success(image) =>

                    import ImageIO.ScalarType._
                    // The scalar type is read from the file, and the get throws if it cannot be
                    // determined; the cast matches the image to that type.
                    ImageIO.ScalarType.ofFile(inFile).get match {
                      case Byte => work(image.asInstanceOf[DiscreteScalarImage[_3D, Byte]])
                      case Short => work(image.asInstanceOf[DiscreteScalarImage[_3D, Short]])
                      case Int => work(image.asInstanceOf[DiscreteScalarImage[_3D, Int]])
                      case Float => work(image.asInstanceOf[DiscreteScalarImage[_3D, Float]])
                      case Double => work(image.asInstanceOf[DiscreteScalarImage[_3D, Double]])
                      case ImageIO.ScalarType.UByte => work(image.asInstanceOf[DiscreteScalarImage[_3D, UByte]])
                      case ImageIO.ScalarType.UShort => work(image.asInstanceOf[DiscreteScalarImage[_3D, UShort]])
                      case ImageIO.ScalarType.UInt => work(image.asInstanceOf[DiscreteScalarImage[_3D, UInt]])
                      // Any scalar type not listed aborts the whole run.
                      case _ => throw new IllegalStateException()
                    }

                  case Failure(ex) => ex.printStackTrace()
                }

              case LandmarksData =>
                LandmarksData.load(inFile) match {
                  case Success(landmarks) =>
                    print(s"aligning ${inFile.dataType}... ")

                    val outLms = landmarks.map { lm =>
                      // Only the point moves, and id, description and uncertainty are kept.
                      Landmark(lm.id, transform(lm.point), lm.description, lm.uncertainty)
                    }

                    LandmarkIO.writeLandmarksJson[_3D](outLms, outFile) match {
                      case Success(_) => println(s"ok: $outFile")
                      case Failure(ex) => ex.printStackTrace()
                    }

                  case Failure(ex) => ex.printStackTrace()
                }

              // Data types without a branch are only printed.
              case x => println(x)
            }
          }
        }
    }

    // After each subject, VTK's Java object manager and the JVM are both asked to collect garbage.
    vtk.vtkObjectBase.JAVA_OBJECT_MANAGER.gc(false)
    System.gc()

  }
}

/**
 * Holds one subject's landmark file together with the other data files sharing its basename.
 */
case class Subject(landmarks: DataFile, representations: List[DataFile])
