// Part of the stand-in for scalismo, which no registry here serves (see README).
// Model files are this stand-in's own Java-serialized form, not statismo/HDF5 files.
package scalismo.io

import java.io._

import scalismo.common.Scalar
import scalismo.geometry.{Dim, Landmark, Point, Vector, _2D, _3D}
import scalismo.image.{DiscreteImageDomain, DiscreteScalarImage}
import scalismo.mesh.TriangleMesh
import scalismo.statisticalmodel.StatisticalMeshModel
import scalismo.statisticalmodel.asm.ActiveShapeModel
import scalismo.utils.ImageConversion.{doubles, imageToVtkStructuredPoints}
import scalismo.utils.MeshConversion
import spray.json._
import spray.json.DefaultJsonProtocol._
import vtk._

import scala.io.Source
import scala.reflect.ClassTag
import scala.reflect.runtime.universe.{TypeTag, typeOf}
import scala.util.Try

object ImageIO {

  sealed abstract class ScalarType(val vtkType: Int)

  object ScalarType {
    case object Byte extends ScalarType(15)
    case object Short extends ScalarType(4)
    case object Int extends ScalarType(6)
    case object Float extends ScalarType(10)
    case object Double extends ScalarType(11)
    case object UByte extends ScalarType(3)
    case object UShort extends ScalarType(5)
    case object UInt extends ScalarType(7)

    private def types = Seq(typeOf[scala.Byte] -> Byte, typeOf[scala.Short] -> Short, typeOf[scala.Int] -> Int,
      typeOf[scala.Float] -> Float, typeOf[scala.Double] -> Double, typeOf[spire.math.UByte] -> UByte,
      typeOf[spire.math.UShort] -> UShort, typeOf[spire.math.UInt] -> UInt)

    def fromType[T: TypeTag]: ScalarType = types.find(_._1 =:= typeOf[T]).map(_._2)
      .getOrElse(throw new IllegalArgumentException(s"unsupported scalar type ${typeOf[T]}"))

    /** The scalar type that the file's header names. */
    def ofFile(file: File): Try[ScalarType] = Try {
      val header = reader(file)
      header.UpdateInformation()
      val vtkType = new vtkImageData().GetScalarType(header.GetOutputInformation(0)) match {
        case 2 => Byte.vtkType // VTK_CHAR
        case t => t
      }
      types.map(_._2).find(_.vtkType == vtkType).getOrElse(throw new IllegalArgumentException(s"unsupported scalar type $vtkType in $file"))
    }
  }

  /** A reader of a .nii or .vtk volume. */
  private def reader(file: File): vtkAlgorithm = {
    require(file.isFile, s"no such file: $file")
    val name = file.getName
    if (name.endsWith(".nii") || name.endsWith(".nii.gz")) {
      val reader = new vtkNIFTIImageReader()
      reader.SetFileName(file.getAbsolutePath)
      reader
    } else if (name.endsWith(".vtk")) {
      val reader = new vtkStructuredPointsReader()
      reader.SetFileName(file.getAbsolutePath)
      reader
    } else throw new IllegalArgumentException(s"unknown image file type: $file")
  }

  /** The volume; vtkNIFTIImageReader keeps the origin in the QForm matrix. */
  private def readVtk(file: File): Try[vtkImageData] = Try {
    val read = reader(file)
    read.Update()
    val image = read.GetOutputDataObject(0).asInstanceOf[vtkImageData]
    read match {
      case nifti: vtkNIFTIImageReader =>
        Option(nifti.GetQFormMatrix()).foreach(q => image.SetOrigin(q.GetElement(0, 3), q.GetElement(1, 3), q.GetElement(2, 3)))
      case _ =>
    }
    require(image.GetPointData().GetScalars() != null, s"no image data in $file")
    image
  }

  private def read[D <: Dim, T: Scalar: ClassTag](file: File, dimensionality: Int) = readVtk(file).map { image =>
    val size = image.GetDimensions()
    require(size.drop(dimensionality).forall(_ == 1), s"$file is not a ${dimensionality}D image")
    val domain = DiscreteImageDomain[D](new Point[D](image.GetOrigin().take(dimensionality)),
      Vector[D](image.GetSpacing().take(dimensionality)), size.take(dimensionality).toIndexedSeq)
    DiscreteScalarImage[D, T](domain, doubles(image.GetPointData().GetScalars()).map(implicitly[Scalar[T]].fromDouble))
  }

  /**
   * This stub converts any stored scalar type to T through Double, whereas scalismo's
   * read3DScalarImage fails when the file's scalar type differs from T.
   */
  def read3DScalarImage[T: Scalar: TypeTag: ClassTag](file: File): Try[DiscreteScalarImage[_3D, T]] = read[_3D, T](file, 3)

  def read2DScalarImage[T: Scalar: TypeTag: ClassTag](file: File): Try[DiscreteScalarImage[_2D, T]] = read[_2D, T](file, 2)

  /** Writes the image in its own scalar type, its origin in the QForm matrix. */
  def writeNifti[A: Scalar: TypeTag](image: DiscreteScalarImage[_3D, A], file: File): Try[Unit] = Try {
    val points = imageToVtkStructuredPoints(image)
    val qform = new vtkMatrix4x4()
    (0 to 2).foreach(i => qform.SetElement(i, 3, points.GetOrigin()(i)))
    points.SetOrigin(0, 0, 0)
    val cast = new vtkImageCast()
    cast.SetInputData(points)
    cast.SetOutputScalarType(ScalarType.fromType[A].vtkType)
    cast.Update()
    val writer = new vtkNIFTIImageWriter()
    writer.SetInputData(cast.GetOutput())
    writer.SetQFormMatrix(qform)
    writer.SetFileName(file.getAbsolutePath)
    writer.Write()
    if (writer.GetErrorCode() != 0) throw new IOException(s"could not write $file")
  }
}

object MeshIO {
  /** Reads a legacy .vtk polydata or an .stl file. */
  def readMesh(file: File): Try[TriangleMesh[_3D]] = Try {
    // Any other extension fails here, whereas scalismo's readMesh also reads formats such as .ply.
    require(file.isFile, s"no such file: $file")
    val path = file.getAbsolutePath
    if (path.endsWith(".vtk")) {
      val reader = new vtkPolyDataReader()
      reader.SetFileName(path)
      reader.Update()
      reader.GetOutput()
    } else if (path.endsWith(".stl")) {
      val reader = new vtkSTLReader()
      reader.SetFileName(path)
      reader.Update()
      reader.GetOutput()
    } else throw new IllegalArgumentException(s"unknown mesh file type: $file")
  }.flatMap(MeshConversion.vtkPolyDataToTriangleMesh)

  def writeMesh(mesh: TriangleMesh[_3D], file: File): Try[Unit] = Try {
    val path = file.getAbsolutePath
    val poly = MeshConversion.meshToVtkPolyData(mesh)
    val written = if (path.endsWith(".vtk")) {
      val writer = new vtkPolyDataWriter()
      writer.SetInputData(poly)
      writer.SetFileName(path)
      writer.Write()
    } else if (path.endsWith(".stl")) {
      val writer = new vtkSTLWriter()
      writer.SetInputData(poly)
      writer.SetFileName(path)
      writer.Write()
    } else throw new IllegalArgumentException(s"unknown mesh file type: $file")
    if (written != 1) throw new IOException(s"could not write $file")
  }
}

object LandmarkIO {
  /** A JSON array of objects with "id", "coordinates" [x, y, z] and, where there is one, "description". */
  def readLandmarksJson[D <: Dim](file: File): Try[List[Landmark[D]]] = Try {
    val source = Source.fromFile(file)
    try source.mkString.parseJson match {
      case JsArray(items) => items.toList.map { item =>
        val fields = item.asJsObject.fields
        // The uncertainty is neither read nor written in this stub, so it always comes back None,
        // although scalismo's JSON landmark format carries it.
        Landmark[D](fields("id").convertTo[String], new Point[D](fields("coordinates").convertTo[Array[Double]]),
          fields.get("description").map(_.convertTo[String]))
      }
      case other => throw new IllegalArgumentException(s"expected a JSON array of landmarks in $file, found $other")
    } finally source.close()
  }

  def writeLandmarksJson[D <: Dim](landmarks: Seq[Landmark[D]], file: File): Try[Unit] = Try {
    val json = JsArray(landmarks.map { lm =>
      JsObject(Map("id" -> JsString(lm.id), "coordinates" -> JsArray(lm.point.data.map(JsNumber(_)).toVector)) ++
        lm.description.map(d => "description" -> JsString(d)))
    }.toVector)
    val writer = new PrintWriter(file)
    try writer.write(json.prettyPrint) finally writer.close()
  }
}

/** Java serialization: the stand-in's own model file form. */
private[io] object Serialized {
  def write(model: AnyRef, file: File): Try[Unit] = Try {
    val out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)))
    try out.writeObject(model) finally out.close()
  }

  def read[T](file: File): Try[T] = Try {
    val in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))
    try in.readObject().asInstanceOf[T] finally in.close()
  }
}

object StatismoIO {
  def writeStatismoMeshModel(model: StatisticalMeshModel, file: File): Try[Unit] = Serialized.write(model, file)
  def readStatismoMeshModel(file: File): Try[StatisticalMeshModel] = Serialized.read[StatisticalMeshModel](file)
}

object ActiveShapeModelIO {
  def writeActiveShapeModel(asm: ActiveShapeModel, file: File): Try[Unit] = Serialized.write(asm, file)
  def readActiveShapeModel(file: File): Try[ActiveShapeModel] = Serialized.read[ActiveShapeModel](file)
}
