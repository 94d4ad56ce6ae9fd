package talbeto.common.util

import java.io.File

import scalismo.common.Scalar
import scalismo.geometry._
import scalismo.image.DiscreteScalarImage
import scalismo.io.ImageIO
import spire.math.{UByte, UInt, UShort}

import scala.reflect.ClassTag
import scala.reflect.runtime.universe.TypeTag
import scala.util.{Failure, Try}

object ImageUtils {

  import scalismo.io.ImageIO.ScalarType

  /**
    * Reads a scalar image from the given file and converts the read image to pixel type S.
    * If you set convertIfDifferentType to true, the returned image is converted to the requested type. However, note that this might lead to a loss
    * of information, e.g. if a float image is converted to a short image, or a ushort image is converted to a short, etc.
    */
  def readAsScalarImage[D <: Dim: NDSpace, S: Scalar: TypeTag: ClassTag](
    file: File, convertIfDifferentType: Boolean = false): Try[DiscreteScalarImage[D, S]] = {

    def loadAs[T: Scalar: TypeTag: ClassTag]() : Try[DiscreteScalarImage[D, T]] = {
      // Only 2 and 3 dimensions are matched; any other dimensionality throws a MatchError instead
      // of returning a Failure.
      implicitly[NDSpace[D]].dimensionality match {
        // The cast is unchecked because D is erased; it holds because the dimensionality was
        // matched just above.
        case 2 => ImageIO.read2DScalarImage[T](file).asInstanceOf[Try[DiscreteScalarImage[D, T]]]
        case 3 => ImageIO.read3DScalarImage[T](file).asInstanceOf[Try[DiscreteScalarImage[D, T]]]
      }
    }

    // ofFile yields a Try and the body yields a Try, so flatten merges type-detection and read
    // failures into one Failure.
    ScalarType.ofFile(file).map { fileScalarType =>
      val expectedScalarType = ScalarType.fromType[S]
      if (expectedScalarType == fileScalarType) {
        // easy, we can load directly
        loadAs[S]()
      } else { // we have to convert the type
        if (!convertIfDifferentType) {
          Failure(new IllegalArgumentException(s"expected scalar type $expectedScalarType, but found $fileScalarType. Note: you can set the convertIfDifferentType argument to automatically convert types."))
        } else { // we convert
          val s = implicitly[Scalar[S]]
          fileScalarType match {
            case ScalarType.Byte => loadAs[Byte]().map(_.map(n => s.fromByte(n)))
            case ScalarType.Short => loadAs[Short]().map(_.map(n => s.fromShort(n)))
            case ScalarType.Int => loadAs[Int]().map(_.map(n => s.fromInt(n)))
            case ScalarType.Float => loadAs[Float]().map(_.map(n => s.fromFloat(n)))
            case ScalarType.Double => loadAs[Double]().map(_.map(n => s.fromDouble(n)))
            // Unsigned types are widened one step before conversion, so a UByte of 200 passes
            // through Short as 200 instead of wrapping to a negative Byte.
            case ScalarType.UByte => loadAs[UByte]().map(_.map(u => s.fromShort(u.toShort)))
            case ScalarType.UShort => loadAs[UShort]().map(_.map(u => s.fromInt(u.toInt)))
            case ScalarType.UInt => loadAs[UInt]().map(_.map(u => s.fromLong(u.toLong)))
            case _ =>
              Failure(new IllegalArgumentException(s"unknown scalar type $fileScalarType"))
          }
        }
      }
    }.flatten
  }

}
