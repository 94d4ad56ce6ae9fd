// Part of the stand-in for scalismo, which no registry here serves (see README).
package scalismo.image

import scalismo.common.{BoxDomain, Scalar}
import scalismo.geometry.{Dim, Point, Vector}

import scala.reflect.ClassTag

/** A regular, axis-aligned grid: its first point, the distance between points and the count along each axis. */
case class DiscreteImageDomain[D <: Dim](origin: Point[D], spacing: Vector[D], size: IndexedSeq[Int]) {
  private val dims = size.indices
  val numberOfPoints: Int = size.product
  def boundingBox: BoxDomain[D] = BoxDomain(origin, origin + Vector[D](dims.map(i => spacing.data(i) * (size(i) - 1)).toArray))
  /** The point of the linear index i, the first axis running fastest. */
  def point(i: Int): Point[D] = {
    var rest = i
    new Point[D](dims.map { d => val c = rest % size(d); rest /= size(d); origin.data(d) + c * spacing.data(d) }.toArray)
  }
  def linearIndex(idx: Seq[Int]): Int = dims.foldRight(0)((d, acc) => acc * size(d) + idx(d))
  def continuousIndex(p: Point[D]): IndexedSeq[Double] = dims.map(d => (p.data(d) - origin.data(d)) / spacing.data(d))
  def isInside(p: Point[D]): Boolean = continuousIndex(p).zip(size).forall { case (c, n) => c >= -1e-6 && c <= n - 1 + 1e-6 }
}

object DiscreteImageDomain {
  /** The grid with that spacing whose first point is the box's origin and which reaches its opposite corner. */
  def apply[D <: Dim](box: BoxDomain[D], spacing: Vector[D]): DiscreteImageDomain[D] =
    DiscreteImageDomain(box.origin, spacing, spacing.data.indices.map { d =>
      math.ceil((box.oppositeCorner.data(d) - box.origin.data(d)) / spacing.data(d) - 1e-6).toInt + 1
    })
}

case class DiscreteScalarImage[D <: Dim, A: Scalar](domain: DiscreteImageDomain[D], values: Array[A]) {
  def map[B: Scalar: ClassTag](f: A => B): DiscreteScalarImage[D, B] = DiscreteScalarImage(domain, values.map(f))

  /** Order 0 takes the nearest voxel; every higher order interpolates linearly (the stand-in's simplification). */
  def interpolate(order: Int): ScalarImage[D] = {
    val s = implicitly[Scalar[A]]
    val size = domain.size
    ScalarImage(domain.isInside, p => {
      val c = domain.continuousIndex(p)
      if (order == 0) s.toDouble(values(domain.linearIndex(c.indices.map(d => math.min(math.max(math.round(c(d)).toInt, 0), size(d) - 1))))).toFloat
      else {
        val low = c.indices.map(d => math.min(math.max(math.floor(c(d)).toInt, 0), math.max(size(d) - 2, 0)))
        var sum = 0.0
        for (corner <- 0 until (1 << c.length)) {
          var (weight, index, d) = (1.0, 0, c.length - 1)
          while (d >= 0) {
            val upper = corner >> d & 1
            val t = math.min(math.max(c(d) - low(d), 0.0), 1.0)
            weight *= (if (upper == 1) t else 1 - t)
            index = index * size(d) + math.min(low(d) + upper, size(d) - 1)
            d -= 1
          }
          if (weight != 0) sum += weight * s.toDouble(values(index))
        }
        sum.toFloat
      }
    })
  }
}

/** An image defined at any point of its domain. */
case class ScalarImage[D <: Dim](isDefinedAt: Point[D] => Boolean, f: Point[D] => Float) {
  def apply(p: Point[D]): Float = f(p)
  /** The image whose value at p is this image's value at t(p). */
  def compose(t: Point[D] => Point[D]): ScalarImage[D] = ScalarImage(p => isDefinedAt(t(p)), p => f(t(p)))
  def sample(domain: DiscreteImageDomain[D], outsideValue: Float): DiscreteScalarImage[D, Float] =
    DiscreteScalarImage(domain, Array.tabulate(domain.numberOfPoints) { i =>
      val p = domain.point(i)
      if (isDefinedAt(p)) f(p) else outsideValue
    })
}
