// Part of the stand-in for scalismo, which no registry here serves (see README).
package scalismo.statisticalmodel.asm

import breeze.linalg.{DenseVector, sum}
import breeze.numerics.abs
import scalismo.common.PointId
import scalismo.geometry.{Point, Vector, _3D}
import scalismo.image.DiscreteScalarImage
import scalismo.mesh.TriangleMesh
import scalismo.numerics.Sampler
import scalismo.registration.Transformation
import scalismo.statisticalmodel.{MultivariateNormalDistribution, StatisticalMeshModel}
import scalismo.utils.ImageConversion.{doubles, imageToVtkStructuredPoints}
import vtk.{vtkImageData, vtkImageGaussianSmooth, vtkImageGradient}

/** An image's intensity gradient, at any point inside it. */
trait PreprocessedImage {
  def apply(p: Point[_3D]): Option[Vector[_3D]]
}

trait ImagePreprocessor extends Serializable {
  def apply(image: DiscreteScalarImage[_3D, Float]): PreprocessedImage
}

/** Gaussian smoothing with a standard deviation in mm (0: none), then the gradient. */
case class GaussianGradientImagePreprocessor(stddev: Double) extends ImagePreprocessor {
  def apply(image: DiscreteScalarImage[_3D, Float]): PreprocessedImage = {
    val spacing = image.domain.spacing.data
    val smoothed: vtkImageData = if (stddev <= 0) imageToVtkStructuredPoints(image) else {
      val smooth = new vtkImageGaussianSmooth()
      smooth.SetDimensionality(3)
      smooth.SetStandardDeviations(spacing.map(stddev / _))
      smooth.SetInputData(imageToVtkStructuredPoints(image))
      smooth.Update()
      smooth.GetOutput()
    }
    val gradient = new vtkImageGradient()
    gradient.SetDimensionality(3)
    gradient.HandleBoundariesOn()
    gradient.SetInputData(smoothed)
    gradient.Update()
    val g = doubles(gradient.GetOutput().GetPointData().GetScalars())
    val components = (0 to 2).map(c => DiscreteScalarImage(image.domain, Array.tabulate(image.values.length)(i => g(3 * i + c).toFloat)).interpolate(1))
    p => if (image.domain.isInside(p)) Some(Vector(components(0)(p), components(1)(p), components(2)(p))) else None
  }
}

trait FeatureExtractor extends Serializable {
  def apply(image: PreprocessedImage, point: Point[_3D], mesh: TriangleMesh[_3D], id: PointId): Option[DenseVector[Double]]
}

/** numberOfPoints samples of the gradient along the normal at id, centred on the point, spacing apart, divided by the sum of their absolute values. */
case class NormalDirectionFeatureExtractor(numberOfPoints: Int, spacing: Double) extends FeatureExtractor {
  def apply(image: PreprocessedImage, point: Point[_3D], mesh: TriangleMesh[_3D], id: PointId): Option[DenseVector[Double]] = {
    val normal = mesh.vertexNormals(id)
    val samples = (0 until numberOfPoints).map(i => image(point + normal * ((i - (numberOfPoints - 1) / 2.0) * spacing)).map(_.dot(normal)))
    if (samples.exists(_.isEmpty)) None
    else {
      val v = DenseVector(samples.flatten.toArray)
      val norm = sum(abs(v))
      Some(if (norm == 0) v else v / norm)
    }
  }
}

case class ProfileId(id: Int)

case class Profile(pointId: PointId, distribution: MultivariateNormalDistribution)

case class Profiles(data: IndexedSeq[Profile]) {
  def ids: IndexedSeq[ProfileId] = data.indices.map(ProfileId)
  def apply(id: ProfileId): Profile = data(id.id)
}

case class ActiveShapeModel(statisticalModel: StatisticalMeshModel, profiles: Profiles, preprocessor: ImagePreprocessor,
                            featureExtractor: FeatureExtractor)

object ActiveShapeModel {
  /** One profile a point id that the sampler gives, from the features of every training image at its mesh. */
  def trainModel(statisticalModel: StatisticalMeshModel, trainingData: Iterator[(DiscreteScalarImage[_3D, Float], Transformation[_3D])],
                 preprocessor: ImagePreprocessor, featureExtractor: FeatureExtractor,
                 sampler: TriangleMesh[_3D] => Sampler[_3D]): ActiveShapeModel = {
    val reference = statisticalModel.referenceMesh
    val ids = sampler(reference).sample().map(s => reference.pointSet.findClosestPoint(s._1).id).distinct
    val features = trainingData.map { case (image, transformation) =>
      val mesh = reference.transform(transformation)
      val preprocessed = preprocessor(image)
      ids.map(id => featureExtractor(preprocessed, mesh.pointSet.point(id), mesh, id))
    }.toIndexedSeq
    val profiles = ids.indices.flatMap { i =>
      val samples = features.flatMap(_(i))
      if (samples.isEmpty) None else Some(Profile(ids(i), MultivariateNormalDistribution.estimate(samples)))
    }
    ActiveShapeModel(statisticalModel, Profiles(profiles), preprocessor, featureExtractor)
  }
}
