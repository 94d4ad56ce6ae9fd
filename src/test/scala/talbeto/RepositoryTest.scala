/*
 * Checks that an area's find goes through its stages and data types and that a data folder lists
 * only the files with its type's extensions, in name order. It also checks that loading returns
 * the scalar type the file stores.
 */
package talbeto

import java.io.File

import org.junit.Assert._
import org.junit.Test
import scalismo.geometry.{Landmark, Point, _3D}
import scalismo.io.LandmarkIO
import talbeto.TestData._
import talbeto.common.repo.DataType._
import talbeto.common.repo.Dataset
import talbeto.common.repo.ProcessingStage.Raw

class RepositoryTest {

  @Test def findsFilesOfTheAskedStagesAndTypesInNameOrderAndLoadsThem(): Unit = {
    val raw = Dataset(tempDir()).raw
    // c.txt lacks the .json extension and s.json is in the supplied stage, so only a.json and
    // b.json should come back, sorted although b was written first.
    for ((stage, name) <- Seq(Raw.Computed -> "b.json", Raw.Computed -> "a.json", Raw.Computed -> "c.txt", Raw.Supplied -> "s.json")) {
      val dir = raw.stage(stage).data(LandmarksData)
      dir.mkdirs()
      LandmarkIO.writeLandmarksJson[_3D](List(Landmark("tip", Point(1, 2, 3))), new File(dir, name)).get
    }
    write(ball(3), raw.stage(Raw.Normalized).data(VolumeCTData), "a.nii")

    val found = raw.find(d => d.stage.name != Raw.Supplied.Name && d.dataType == LandmarksData).flatMap(_.files)
    assertEquals(List("a.json", "b.json"), found.map(_.filename))
    assertEquals(List("a", "b"), found.map(_.basename))
    assertEquals(List("tip"), found.head.dataType.load(found.head).get.asInstanceOf[List[Landmark[_3D]]].map(_.id))
    // Only normalized has a volume-ct folder; the missing folders of the other stages list no
    // files instead of failing.
    val image = raw.find(_.dataType == VolumeCTData).flatMap(_.files).map(f => f.dataType.load(f).get)
    // A Short ball must load as Short, since the loader follows the file's header.
    assertEquals(classOf[Array[Short]], image.head.asInstanceOf[scalismo.image.DiscreteScalarImage[_3D, _]].values.getClass)
  }
}
