package talbeto

import java.io.{ByteArrayOutputStream, File}
import java.nio.file.Files

import scalismo.common.BoxDomain
import scalismo.geometry.{Point, Vector, _3D}
import scalismo.image.{DiscreteImageDomain, DiscreteScalarImage}
import scalismo.io.{ImageIO, MeshIO}
import scalismo.mesh.TriangleMesh
import talbeto.cmd.ThresholdSegmentation

/** Inputs that the tests make: balls as label maps or CT volumes, and their surfaces. */
object TestData {
  scalismo.initialize()

  def tempDir(): File = Files.createTempDirectory("talbeto").toFile

  /** A 41³ grid with spacing 1 around center, value inside the ball and 0 outside. */
  def ball(radius: Double, center: Point[_3D] = Point(0, 0, 0), value: Short = 1): DiscreteScalarImage[_3D, Short] = {
    val origin = Point(center.x - 20, center.y - 20, center.z - 20)
    val domain = DiscreteImageDomain[_3D](BoxDomain(origin, Point(center.x + 20, center.y + 20, center.z + 20)), Vector[_3D](Array(1.0, 1.0, 1.0)))
    DiscreteScalarImage(domain, Array.tabulate(41 * 41 * 41) { i =>
      val (x, y, z) = (i % 41 - 20, i / 41 % 41 - 20, i / 1681 - 20)
      if (x * x + y * y + z * z <= radius * radius) value else 0.toShort
    })
  }

  def write(image: DiscreteScalarImage[_3D, Short], dir: File, name: String): File = {
    dir.mkdirs()
    val file = new File(dir, name)
    ImageIO.writeNifti(image, file).get
    file
  }

  /** The surface of a ball, with about `points` points. */
  def sphere(radius: Double, points: Int = 300, center: Point[_3D] = Point(0, 0, 0)): TriangleMesh[_3D] =
    ThresholdSegmentation.segmentImage(ball(radius, center).map(_.toFloat), 0.5f, Some(points), None).get

  def write(mesh: TriangleMesh[_3D], dir: File, name: String): File = {
    dir.mkdirs()
    val file = new File(dir, name)
    MeshIO.writeMesh(mesh, file).get
    file
  }

  def distance(a: Point[_3D], b: Point[_3D]): Double = math.sqrt(math.pow(a.x - b.x, 2) + math.pow(a.y - b.y, 2) + math.pow(a.z - b.z, 2))

  /** What the block prints. */
  def output(block: => Unit): String = {
    val out = new ByteArrayOutputStream()
    Console.withOut(out)(block)
    out.toString
  }
}
