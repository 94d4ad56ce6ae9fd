package talbeto.common.repo

import java.io.{File, FileFilter}

import scalismo.geometry.{Landmark, _3D}
import scalismo.image.DiscreteScalarImage
import scalismo.io.{ActiveShapeModelIO, ImageIO, LandmarkIO, MeshIO, StatismoIO}
import scalismo.mesh.TriangleMesh
import scalismo.statisticalmodel.StatisticalMeshModel
import scalismo.statisticalmodel.asm.ActiveShapeModel
import spire.math.{UByte, UInt, UShort}
import talbeto.common.util.FileUtils

import scala.util.Try

/**
  * The data repository: <root>/<structure>/<dataset>/(raw|aligned)/<stage>/<type>/, where <root> is the
  * environment variable TALBETO_REPOSITORY, or the folder "repository" in the working directory.
  */
object Repository {
  def root: File = new File(sys.env.getOrElse("TALBETO_REPOSITORY", "repository"))

  case class Shapes(structure: String) {
    def dataset(name: String): Dataset = Dataset(new File(new File(root, structure), name))
  }
}

case class Dataset(directory: File) {
  import ProcessingStage._
  val raw = new Area(new File(directory, "raw"), List(Raw.Supplied, Raw.Normalized, Raw.Computed))
  val aligned = new Area(new File(directory, "aligned"), List(Aligned.Initial, Aligned.Registered))
}

/** One area of a dataset (raw or aligned), with the stages it holds. */
class Area(val directory: File, stages: List[ProcessingStage.Kind[ProcessingStage]]) {
  def stage[S](kind: ProcessingStage.Kind[S]): S = kind.in(directory)

  /** The data directories of every stage with every data type that pass p. */
  def find(p: DataDirectory => Boolean): List[DataDirectory] =
    for (kind <- stages; dataType <- DataType.all; d = kind.in(directory).data(dataType) if p(d)) yield d
}

class ProcessingStage(val name: String, val directory: File) {
  def data(dataType: DataType): DataDirectory = new DataDirectory(this, dataType)
}

object ProcessingStage {

  /** A stage by its name; an area places it in its own folder. */
  class Kind[+S](val Name: String, make: (String, File) => S) {
    def in(area: File): S = make(Name, new File(area, Name))
  }

  class Raw(name: String, directory: File) extends ProcessingStage(name, directory)

  object Raw {
    val Supplied = new Kind("supplied", new Raw(_, _))
    val Normalized = new Kind("normalized", new Raw(_, _))
    val Computed = new Kind("computed", new Raw(_, _))
  }

  class Aligned(name: String, directory: File) extends ProcessingStage(name, directory)

  object Aligned {
    val Initial = new Kind("initial", new Aligned(_, _))

    /** A registration's results; its reference mesh lies in the folder "reference" below it. */
    class Registered(name: String, directory: File) extends Aligned(name, directory) {
      def reference = new ProcessingStage("reference", new File(directory, "reference"))
    }

    /** The registered stage without a discriminator. */
    object Registered extends Kind[Registered]("registered", new Registered(_, _)) {
      def apply(discriminator: String) = new Kind(s"registered-$discriminator", new Registered(_, _))
    }
  }
}

/** A stage's folder of one data type. */
class DataDirectory(val stage: ProcessingStage, val dataType: DataType) extends File(stage.directory, dataType.name) {
  def directory: File = this

  /** The files that pass the data type's filter, in name order; none when the folder does not exist. */
  def files: List[DataFile] = Option(listFiles(dataType.fileFilter)).toList.flatten.sortBy(_.getName).map(new DataFile(_, dataType))
}

class DataFile(file: File, val dataType: DataType) extends File(file.getPath) {
  def basename: String = FileUtils.basename(this)
  def filename: String = getName
}

sealed abstract class DataType(val name: String, val defaultExtension: String, otherExtensions: String*) {
  type Data
  val fileFilter: FileFilter = f => f.isFile && (defaultExtension +: otherExtensions).exists(f.getName.endsWith)
  def load(file: File): Try[Data]
  override def toString: String = name
}

object DataType {
  object MeshData extends DataType("mesh", ".vtk", ".stl") {
    type Data = TriangleMesh[_3D]
    def load(file: File): Try[Data] = MeshIO.readMesh(file)
  }

  /** A 3D image, in the file's own scalar type. */
  sealed abstract class VolumeDataType(name: String) extends DataType(name, ".nii", ".vtk") {
    type Data = DiscreteScalarImage[_3D, _]
    def load(file: File): Try[Data] = ImageIO.ScalarType.ofFile(file).flatMap {
      case ImageIO.ScalarType.Byte => ImageIO.read3DScalarImage[Byte](file)
      case ImageIO.ScalarType.Short => ImageIO.read3DScalarImage[Short](file)
      case ImageIO.ScalarType.Int => ImageIO.read3DScalarImage[Int](file)
      case ImageIO.ScalarType.Float => ImageIO.read3DScalarImage[Float](file)
      case ImageIO.ScalarType.Double => ImageIO.read3DScalarImage[Double](file)
      case ImageIO.ScalarType.UByte => ImageIO.read3DScalarImage[UByte](file)
      case ImageIO.ScalarType.UShort => ImageIO.read3DScalarImage[UShort](file)
      case ImageIO.ScalarType.UInt => ImageIO.read3DScalarImage[UInt](file)
    }
  }

  object VolumeCTData extends VolumeDataType("volume-ct")
  object VolumeLabelMapData extends VolumeDataType("volume-labelmap")

  object LandmarksData extends DataType("landmarks", ".json") {
    type Data = List[Landmark[_3D]]
    def load(file: File): Try[Data] = LandmarkIO.readLandmarksJson[_3D](file)
  }

  object ShapeModelData extends DataType("shapemodel", ".h5") {
    type Data = StatisticalMeshModel
    def load(file: File): Try[Data] = StatismoIO.readStatismoMeshModel(file)
  }

  object ActiveShapeModelData extends DataType("asm", ".h5") {
    type Data = ActiveShapeModel
    def load(file: File): Try[Data] = ActiveShapeModelIO.readActiveShapeModel(file)
  }

  val all: List[DataType] = List(MeshData, VolumeCTData, VolumeLabelMapData, LandmarksData, ShapeModelData, ActiveShapeModelData)
}
