/*
 * Holds one `ls` output line as parsed by parseLsEntry.
 */
package com.intellij.docker.agent.fs

/**
 * lastModified is epoch milliseconds; target stays null unless a symlink line contains " -> ".
 */
internal data class LsEntry(
  val name: String,
  val isDirectory: Boolean,
  val length: Long,
  val lastModified: Long,
  val isSymlink: Boolean,
  val target: String?
)
