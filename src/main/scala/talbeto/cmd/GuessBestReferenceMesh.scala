/*
 * Suggests a reference mesh: aligned radius meshes are loaded from the repository, and each is
 * scored by its mean Dice coefficient against every other mesh. The file with the highest score is
 * printed, and nothing is returned.
 */
package talbeto.cmd

import scalismo.mesh.MeshMetrics
import scalismo.utils.Random
import scalismo.initialize
import talbeto.common.repo.DataType.MeshData
import talbeto.common.repo.{DataFile, ProcessingStage, Repository}

object GuessBestReferenceMesh {

  def main(args: Array[String]) = {
    val structure = "radius"
    val files = Repository
      .Shapes(structure)
      .dataset("left-balgrist")
      .aligned
      .stage(ProcessingStage.Aligned.Initial)
      .data(MeshData)
      .files
    guessBestReferenceMesh(files.toIndexedSeq)
  }

  def guessBestReferenceMesh(files: IndexedSeq[DataFile]) = {
    initialize()

    val rand = Random(42)

    // Calling get throws if any file fails to load.
    val meshes = files.map(MeshData.load(_).get)

    val metrics = for (i <- files.indices) yield {
      // With fewer than two files, dcs is empty, so the average on the next line divides 0.0 by
      // zero and gives NaN.
      val dcs = for (j <- files.indices.filter(_ != i).par) yield {
        val m1 = meshes(i)
        val m2 = meshes(j)
        MeshMetrics.diceCoefficient(m1, m2)(rand)
      }
      val avg = dcs.sum / dcs.length
      println(s"average dice coefficient of ${files(i).basename} : $avg")
      avg
    }

    val best = metrics.zipWithIndex.maxBy(_._1)
    println(
      s"suggestion: use ${files(best._2)} as reference, it has the highest average dice coefficient (${best._1}) with all other items."
    )
  }

}
