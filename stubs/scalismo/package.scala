// Part of the stand-in for scalismo, which no registry here serves (see README).
package object scalismo {
  /** Rendering libraries that need a display library are left out. */
  private lazy val loaded = vtk.vtkNativeLibrary.values().foreach { l =>
    try l.LoadLibrary() catch { case _: UnsatisfiedLinkError => }
  }

  /** Loads VTK's native libraries from java.library.path; calling it again does nothing more. */
  def initialize(): Unit = loaded
}
