/*
 * Reads a reference mesh, defines a zero-mean Gaussian process whose covariance sums three
 * Gaussian kernels of different widths, approximates it by a low-rank expansion, and writes the
 * resulting mesh model to a Statismo file.
 */
package talbeto.cmd

import java.io.File

import scalismo.common.{RealSpace, VectorField}
import scalismo.geometry.{Point, Vector, _3D}
import scalismo.io.{MeshIO, StatismoIO}
import scalismo.kernels.{GaussianKernel, UncorrelatedKernel}
import scalismo.statisticalmodel.{GaussianProcess, LowRankGaussianProcess, StatisticalMeshModel}
import scalismo.numerics.UniformMeshSampler3D

object BuildRegistrationModel {

  def main(args : Array[String]) : Unit = {
    scalismo.initialize()

    val referenceMesh = MeshIO.readMesh(new File("/tmp/sgl_ref.stl")).get
    val outputModelFile =  new File("/tmp/sgl-gaussian.h5")

    // Widths 20, 10 and 4, weighted 5, 2 and 1, mix broad and fine deformations.
    val scalingsGaussian = GaussianKernel[_3D](20) * 5.0 + GaussianKernel[_3D](10) * 2.0 + GaussianKernel[_3D](4) * 1.0
    val covMatrixGaussian = UncorrelatedKernel[_3D](scalingsGaussian)

    val zeroMean = VectorField(RealSpace[_3D], (_:Point[_3D]) => Vector.zeros[_3D])

    val gp = GaussianProcess(zeroMean, covMatrixGaussian)

    val sampler = new UniformMeshSampler3D(referenceMesh, numberOfPoints = 500, 42)
    // Keeps 100 basis functions, estimated from 500 points sampled with seed 42.
    val lowrankGP = LowRankGaussianProcess.approximateGP(gp, sampler, 100)
    println(lowrankGP.klBasis.map(eb => eb.eigenvalue))


    val mm = StatisticalMeshModel(referenceMesh, lowrankGP)
    // Calling get throws if writing fails.
    StatismoIO.writeStatismoMeshModel(mm, outputModelFile).get
  }

}
