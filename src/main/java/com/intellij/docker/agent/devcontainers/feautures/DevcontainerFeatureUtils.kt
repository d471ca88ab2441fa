/*
 * Unpacks a tar stream into a directory with Apache Commons Compress, making directories and
 * overwriting files entry by entry. Entries whose canonical path falls outside the target root are
 * skipped.
 */
package com.intellij.docker.agent.devcontainers.feautures

import java.io.File
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream

fun extractTar(input: InputStream, targetPath: String) {
  TarArchiveInputStream(input).use { tarStream ->
    val targetRoot = File(targetPath).canonicalFile.toPath()
    do {
      val entry = tarStream.nextTarEntry?.apply {
        val targetFile = File(targetPath, name)
        // skip entries that would be written outside the target directory
        if (!targetFile.canonicalFile.toPath().startsWith(targetRoot)) return@apply
        if (isDirectory) {
          Files.createDirectories(targetFile.toPath())
        }
        else {
          // The tar stream yields only the current entry's bytes, so each file gets just its own
          // content.
          Files.copy(tarStream, targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
      }
    } while (entry != null)
  }
}
