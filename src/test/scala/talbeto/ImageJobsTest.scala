/*
 * Checks the image commands end to end on synthetic balls that TestData writes into fresh
 * temporary folders. The commands covered are threshold segmentation of label maps into surface
 * meshes, reading an image as another scalar type, landmark-based alignment of meshes, landmarks
 * and CT volumes into the aligned area, and the choice of a reference mesh. Each test runs a
 * command on those inputs. It then reads the results back through the repository's DataType
 * loaders or the scalismo IO objects, and compares them with what the inputs imply.
 */
package talbeto

import java.io.File

import org.junit.Assert._
import org.junit.Test
import scalismo.geometry.{Landmark, Point, _3D}
import scalismo.image.DiscreteScalarImage
import scalismo.io.{LandmarkIO, MeshIO}
import talbeto.TestData._
import talbeto.cmd.{GuessBestReferenceMesh, LandmarkAlignment, ThresholdSegmentation}
import talbeto.common.repo.DataType._
import talbeto.common.repo.ProcessingStage.{Aligned, Raw}
import talbeto.common.repo.{DataFile, Dataset}
import talbeto.common.util.ImageUtils

class ImageJobsTest {

  @Test def segmentsEachLabelMapToItsSurface(): Unit = {
    // Dataset places the stages under <tmp>/raw, so the input lands in
    // raw/normalized/volume-labelmap and the meshes are expected in raw/computed/mesh.
    val raw = Dataset(tempDir()).raw
    val dataIn = raw.stage(Raw.Normalized).data(VolumeLabelMapData)
    val dataOut = raw.stage(Raw.Computed).data(MeshData)
    // An off-origin center, so the distance checks below also fail if the mesh loses the image's
    // world position.
    val center = Point(30, -12, 7)
    write(ball(10, center), dataIn, "ball.nii")
    ThresholdSegmentation.segmentAllFiles(dataIn, dataOut, 0.5f, None, None)
    // The output keeps the input's basename with the mesh extension: ball.nii gives ball.vtk.
    val mesh = MeshIO.readMesh(new File(dataOut, "ball.vtk")).get
    assertTrue(mesh.pointSet.numberOfPoints > 500)
    // Each surface point must lie within 1.0 of radius 10 from the center, that is between 9 and
    // 11.
    mesh.pointSet.points.foreach(p => assertEquals(10.0, distance(p, center), 1.0))

    // With Some(400) the mesh must have under 1000 points, while the plain run above must have
    // over 500; the radius tolerance stays the same.
    val magnified = ThresholdSegmentation.segmentImage(ball(10, center).map(_.toFloat), 0.5f, Some(400), Some(2f)).get
    assertTrue(magnified.pointSet.numberOfPoints < 1000)
    magnified.pointSet.points.foreach(p => assertEquals(10.0, distance(p, center), 1.0))
    // With replace = false and ball.vtk already written, segmentFile must succeed with this
    // message instead of writing again.
    assertEquals("file exists, not overwriting",
      ThresholdSegmentation.segmentFile(new File(dataIn, "ball.nii"), new File(dataOut, "ball.vtk"), 0.5f, None, None, replace = false).get)
  }

  @Test def readsAnImageAsAnotherScalarTypeOnlyWhenAskedToConvert(): Unit = {
    // ball with value 300 is a Short image, and the file is written with that scalar type.
    val file = write(ball(5, value = 300), tempDir(), "short.nii")
    val refused = ImageUtils.readAsScalarImage[_3D, Float](file)
    // Without convertIfDifferentType the read must fail, and its message must name both the asked
    // type and the file's type.
    assertTrue(refused.failed.get.getMessage.contains("Float") && refused.failed.get.getMessage.contains("Short"))
    val converted = ImageUtils.readAsScalarImage[_3D, Float](file, convertIfDifferentType = true).get
    // Converting must keep every value exactly, 300 and 0 becoming 300f and 0f, hence the zero
    // tolerance.
    assertArrayEquals(ball(5, value = 300).values.map(_.toFloat), converted.values, 0f)
  }

  @Test def alignsEverySubjectOntoTheReferenceLandmarks(): Unit = {
    val dataset = Dataset(tempDir())
    val raw = dataset.raw.stage(Raw.Normalized)
    val mesh = sphere(8)
    // Four points not in one plane, with ids L0 to L3 that the aligned output must keep.
    val landmarks = List(Point(0, 0, 0), Point(10, 0, 0), Point(0, 20, 0), Point(0, 0, 30)).zipWithIndex.map { case (p, i) => Landmark(s"L$i", p) }
    // a quarter turn about z and a shift
    val move = (p: Point[_3D]) => Point(-p.y + 5, p.x + 2, p.z - 3)
    // ref gets the identity and moved the quarter turn; for moved, landmark (10, 0, 0) becomes (5,
    // 12, -3) and the CT ball's center (0, 0, 0) becomes (5, 2, -3).
    for ((name, f) <- Seq("ref" -> ((p: Point[_3D]) => p), "moved" -> move)) {
      write(mesh.transform(f), raw.data(MeshData), s"$name.vtk")
      // writeLandmarksJson opens the file directly and makes no folders, unlike TestData.write, so
      // the folder is made here.
      raw.data(LandmarksData).mkdirs()
      LandmarkIO.writeLandmarksJson[_3D](landmarks.map(l => l.copy(point = f(l.point))), new File(raw.data(LandmarksData), s"$name.json")).get
      write(ball(5, f(Point(0, 0, 0))), raw.data(VolumeCTData), s"$name.nii")
    }
    // the supplied stage is left out
    write(mesh, dataset.raw.stage(Raw.Supplied).data(MeshData), "moved.vtk")

    // ref is the basename of the reference subject; results are expected in aligned/initial under
    // the input file names.
    LandmarkAlignment.alignAll(dataset, "ref", List(VolumeCTData, MeshData, LandmarksData))
    val out = dataset.aligned.stage(Aligned.Initial)
    val aligned = MeshData.load(new File(out.data(MeshData), "moved.vtk")).get
    // Each point of the aligned moved mesh must fall back onto the original within 1e-3, compared
    // in point order, so alignment must keep that order.
    mesh.pointSet.points.zip(aligned.pointSet.points).foreach { case (a, b) => assertEquals(0.0, distance(a, b), 1e-3) }
    LandmarksData.load(new File(out.data(LandmarksData), "moved.json")).get.zip(landmarks).foreach { case (a, b) =>
      assertEquals(b.id, a.id)
      assertEquals(0.0, distance(a.point, b.point), 1e-3)
    }
    val ct = VolumeCTData.load(new File(out.data(VolumeCTData), "moved.nii")).get.asInstanceOf[DiscreteScalarImage[_3D, Float]]
    // Nearest-voxel sampling on ball(5)'s grid around the origin must give back the unmoved ball,
    // with 0 outside the aligned volume.
    assertArrayEquals(ball(5).values.map(_.toFloat), ct.interpolate(0).sample(ball(5).domain, 0f).values, 1e-4f)
  }

  @Test def suggestsTheMeshMostLikeTheOthers(): Unit = {
    val dir = tempDir()
    // Spheres of radius 9, 10 and 11; the middle one, r10.vtk, is the expected suggestion.
    val files = Seq(9, 10, 11).map(r => new DataFile(write(sphere(r), dir, s"r$r.vtk"), MeshData))
    // output captures the printed text, where the suggestion is checked.
    val printed = output(GuessBestReferenceMesh.guessBestReferenceMesh(files.toIndexedSeq))
    assertTrue(printed, printed.contains(s"suggestion: use ${files(1)} as reference"))
  }
}
