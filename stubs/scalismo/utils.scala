// Part of the stand-in for scalismo, which no registry here serves (see README).
package scalismo.utils

import scalismo.common.Scalar
import scalismo.geometry.{Dim, Point, _3D}
import scalismo.image.{DiscreteImageDomain, DiscreteScalarImage}
import scalismo.mesh.{PointSet, TriangleMesh}
import vtk._

import scala.util.Try

case class Random(seed: Long) {
  val scalaRandom = new scala.util.Random(seed)
}

object Benchmark {
  /** Runs the block, prints how long it took and gives its result. */
  def benchmark[R](block: => R, description: String = "duration"): R = {
    val start = System.currentTimeMillis()
    val result = block
    println(s"$description: ${System.currentTimeMillis() - start} ms")
    result
  }
}

object ImageConversion {
  def imageToVtkStructuredPoints[D <: Dim, A: Scalar](image: DiscreteScalarImage[D, A]): vtkStructuredPoints = {
    val d = image.domain
    val sp = new vtkStructuredPoints()
    sp.SetDimensions((0 to 2).map(i => d.size.lift(i).getOrElse(1)).toArray)
    sp.SetSpacing((0 to 2).map(i => d.spacing.data.lift(i).getOrElse(1.0)).toArray)
    sp.SetOrigin((0 to 2).map(i => d.origin.data.lift(i).getOrElse(0.0)).toArray)
    val values = new vtkFloatArray()
    // Every pixel is always written as a float here, whatever A is; scalismo's own conversion
    // keeps the image's pixel type.
    values.SetJavaArray(image.values.map(v => implicitly[Scalar[A]].toDouble(v).toFloat))
    sp.GetPointData().SetScalars(values)
    sp
  }

  /** The values of a VTK array, whatever its type. */
  def doubles(array: vtkDataArray): Array[Double] = {
    val copy = new vtkDoubleArray()
    copy.DeepCopy(array)
    copy.GetJavaArray()
  }

  def idArray(values: Array[Double]): vtkIdTypeArray = {
    val source = new vtkDoubleArray()
    source.SetJavaArray(values)
    val ids = new vtkIdTypeArray()
    ids.DeepCopy(source)
    ids
  }
}

object MeshConversion {
  import ImageConversion.{doubles, idArray}

  def vtkPolyDataToTriangleMesh(polyData: vtkPolyData): Try[TriangleMesh[_3D]] = Try {
    val triangulate = new vtkTriangleFilter()
    triangulate.SetInputData(polyData)
    triangulate.PassVertsOff()
    triangulate.PassLinesOff()
    triangulate.Update()
    val poly = triangulate.GetOutput()
    val points = if (poly.GetNumberOfPoints() == 0) Array.empty[Double] else doubles(poly.GetPoints().GetData())
    val ids = doubles(poly.GetPolys().GetConnectivityArray()).map(_.toInt)
    TriangleMesh(PointSet(points.grouped(3).map(c => new Point[_3D](c)).toIndexedSeq),
      ids.grouped(3).map(t => (t(0), t(1), t(2))).toIndexedSeq)
  }

  def meshToVtkPolyData(mesh: TriangleMesh[_3D]): vtkPolyData = {
    val coordinates = new vtkDoubleArray()
    coordinates.SetNumberOfComponents(3)
    coordinates.SetJavaArray(mesh.pointSet.points.flatMap(_.data).toArray)
    val points = new vtkPoints()
    points.SetData(coordinates)
    val cells = new vtkCellArray()
    cells.SetCells(mesh.triangles.length, idArray(mesh.triangles.flatMap { case (a, b, c) => Seq(3.0, a, b, c) }.toArray))
    val poly = new vtkPolyData()
    poly.SetPoints(points)
    poly.SetPolys(cells)
    poly
  }
}
