package talbeto.common.util

import java.io.File

object FileUtils {

  /**
    * The file's name less its extension, e.g. "a.nii" gives "a".
    */
  def basename(file: File): String = {
    val name = file.getName
    val dot = name.lastIndexOf(".")
    if (dot < 0) name else name.substring(0, dot)
  }
}
