/*
 * Converts 3D label-map volumes into triangle meshes by thresholding their intensities. main
 * selects repository input and output directories, and segmentAllFiles pairs each input file with
 * an output path. segmentFile then reads, segments and writes each pair, and its Try result is
 * printed as OK or FAILED before the loop moves on. segmentImage runs marching cubes at the
 * threshold. It can first resample a cropped, finer volume around the object, and it can decimate
 * the surface toward a point budget afterwards.
 */
package talbeto.cmd

import java.io.{File, FileFilter}

import scalismo.common.BoxDomain
import scalismo.geometry.{Point, Vector, _3D}
import scalismo.image.{DiscreteImageDomain, DiscreteScalarImage}
import scalismo.io.MeshIO
import scalismo.mesh.TriangleMesh
import scalismo.utils.{ImageConversion, MeshConversion}
import talbeto.common.repo.{DataDirectory, DataType, ProcessingStage, Repository}
import talbeto.common.util.{FileUtils, ImageUtils}
import vtk.{vtkDecimatePro, vtkMarchingCubes, vtkObjectBase, vtkPolyData}

import scala.util.{Failure, Success, Try}

object ThresholdSegmentation {

  def main(args: Array[String]): Unit = {
    scalismo.initialize()

    val base = Repository.Shapes("radius").dataset("balgrist-left").raw
    val dataIn = base.stage(ProcessingStage.Raw.Normalized).data(DataType.VolumeLabelMapData)
    val dataOut = base.stage(ProcessingStage.Raw.Computed).data(DataType.MeshData)
    // Runs with threshold 0.5, no decimation, no magnification, and overwriting of existing meshes
    // enabled.
    ThresholdSegmentation.segmentAllFiles(
      dataIn, dataOut,
      0.5f, None, None, true
    )
  }

  def segmentAllFiles(dataIn: DataDirectory, dataOut: DataDirectory,
                      threshold: Float, meshPointsThreshold: Option[Int], magnify: Option[Float],
                      replace: Boolean = false): Unit = {
    val files = makeFilePairs(dataIn.directory, dataOut.directory,
      dataIn.dataType.fileFilter, dataOut.dataType.defaultExtension)
    // The output directory is created before any mesh is written, so writes into a new dataset
    // stage have somewhere to go.
    dataOut.directory.mkdirs()
    segmentAllFiles(files, threshold, meshPointsThreshold, magnify, replace)
  }

  /**
   * Files are handled in list order. A Failure only prints its message, so the remaining files are
   * still processed.
   */
  def segmentAllFiles(files: List[InOutFilePair], threshold: Float, meshPointsThreshold: Option[Int], magnify: Option[Float], replace: Boolean): Unit = {
    files.foreach(f => {
      print(s"${f.inFile} => ${f.outFile} ... ")
      segmentFile(f.inFile, f.outFile, threshold, meshPointsThreshold, magnify, replace) match {
        case Success(msg) => if (msg.isEmpty) println("OK") else println(s"OK: $msg")
        case Failure(ex) => println(s"FAILED: ${ex.getMessage}")
      }
    })
  }

  def segmentFile(inputVolumeFile: File, outputMeshFile: File,
                  threshold: Float, meshPointsThreshold: Option[Int],
                  magnify: Option[Float],
                  replace: Boolean): Try[String] = {

    // If replace is false, an existing output is left untouched and reported as a success with a
    // note, printing "OK: file exists, not overwriting".
    if (outputMeshFile.exists() && !replace) {
      Success("file exists, not overwriting")
    } else {
      // The Try steps short-circuit. If reading or segmentation fails, nothing is written and that
      // failure is returned.
      for {
        image <- ImageUtils.readAsScalarImage[_3D, Float](inputVolumeFile, convertIfDifferentType = true)
        mesh <- segmentImage(image, threshold, meshPointsThreshold, magnify)
        _ <- MeshIO.writeMesh(mesh, outputMeshFile)
      } yield {
        "file created"
      }
    }
  }

  def segmentImage(inputImage: DiscreteScalarImage[_3D, Float],
                   intensityThreshold: Float,
                   meshPointsThreshold: Option[Int],
                   magnify: Option[Float]
                  ): Try[TriangleMesh[_3D]] = {
    val image: DiscreteScalarImage[_3D, Float] = magnify match {
      case Some(factor) =>
        // The margin is twice the coarsest spacing. For example, spacing (0.5, 0.5, 1.2) gives a
        // margin of 2.4.
        val margin = {
          val s = inputImage.domain.spacing
          val m = Math.max(Math.max(s.x, s.y), s.z)
          m * 2
        }
        // a first surface extraction on the original image, only to find the object's extent
        val marching = {
          val volume = ImageConversion.imageToVtkStructuredPoints(inputImage)
          val surface = new vtkMarchingCubes()
          surface.ComputeNormalsOn()
          surface.SetValue(0, intensityThreshold)
          surface.SetInputData(volume)
          surface.Update()
          surface
        }
        val poly = marching.GetOutput()
        // VTK bounds are ordered xmin, xmax, ymin, ymax, zmin, zmax. That is why indices 0, 2 and
        // 4 build the origin and 1, 3 and 5 build the opposite corner.
        val bounds = poly.GetBounds()
        val smallBoundingBox = {
          // compute bounding box, with a suitable margin
          val smallOrigin = Point(
            Math.floor(bounds(0) - margin).toFloat,
            Math.floor(bounds(2) - margin).toFloat,
            Math.floor(bounds(4) - margin).toFloat
          )
          val smallOpposite = Point(
            Math.ceil(bounds(1) + margin).toFloat,
            Math.ceil(bounds(3) + margin).toFloat,
            Math.ceil(bounds(5) + margin).toFloat
          )
          BoxDomain(smallOrigin, smallOpposite)
        }
        // resample intensities in a volume on the bounding box
        val interpolated = inputImage.interpolate(3)
        // The spacing is divided by factor on every axis. A factor of 2 on a 1.0 spacing gives
        // 0.5, which means eight times the voxels per unit volume.
        val preciseSpacing = Vector[_3D](inputImage.domain.spacing.toArray.map(_ / factor))
        val preciseDomain = DiscreteImageDomain(smallBoundingBox, preciseSpacing)

        // 0f is the value supplied for sample points where the interpolated image has no value.
        interpolated.sample(preciseDomain, 0f)
      case None => inputImage
    }
    val volumeT = ImageConversion.imageToVtkStructuredPoints(image)

    val surface = new vtkMarchingCubes()
    surface.ComputeNormalsOn()
    surface.SetValue(0, intensityThreshold)
    surface.SetInputData(volumeT)
    surface.Update()

    val poly = surface.GetOutput()

    val decimated: vtkPolyData = meshPointsThreshold match {
      case None => poly
      case Some(threshold) =>
        // The reduction is chosen to reach the point budget. With 40000 points and a threshold of
        // 10000, (1 − 0.25) × 100 gives 75%. If the mesh already has no more points than the
        // threshold, the result is 0 or negative and the mesh is kept unchanged.
        val percentToReduce = Math.round((1.0 - threshold.toDouble / poly.GetNumberOfPoints()) * 100).toInt
        // Reductions that round below 1% are skipped, because decimation would change almost
        // nothing.
        if (percentToReduce >= 1) {
          println(s"reducing ${poly.GetNumberOfPoints()} points by $percentToReduce% to reach threshold of $threshold)")
          val decimate = new vtkDecimatePro()
          decimate.SetTargetReduction(percentToReduce.toDouble / 100)
          decimate.SetInputData(poly)
          decimate.Update()
          decimate.GetOutput()
        }
        else poly
    }

    val mesh = MeshConversion.vtkPolyDataToTriangleMesh(decimated)
    // A conversion that succeeds but yields no points becomes a Failure, so an empty segmentation
    // is reported as FAILED instead of being written.
    val r = if (mesh.isSuccess && mesh.get.pointSet.points.isEmpty) {
      Failure(new IllegalArgumentException("threshold segmentation returned empty mesh"))
    } else {
      mesh.map(m => {
        print(s"${m.pointSet.points.length} points... ")
        m
      })
    }
    // Asks VTK's Java object manager to release native objects whose Java wrappers are no longer
    // referenced. The result r is computed before this call.
    vtkObjectBase.JAVA_OBJECT_MANAGER.gc(false)
    r
  }

  case class InOutFilePair(inFile: File, outFile: File)

  def makeFilePairs(inDir: File, outDir: File, inFilter: FileFilter, outExtension: String): List[InOutFilePair] = {
    // Inputs are sorted by name so the processing and printing order is stable between runs.
    val inFiles = inDir.listFiles(inFilter).toList.sortBy(f => f.getName)
    inFiles.map(f => makeFilePair(f, outDir, outExtension))
  }

  def makeFilePair(inFile: File, outDir: File, outExtension: String): InOutFilePair = {
    // The output file sits in outDir and is named FileUtils.basename of the input followed by
    // outExtension.
    val outFile = new File(outDir, FileUtils.basename(inFile) + outExtension)
    InOutFilePair(inFile, outFile)
  }
}
