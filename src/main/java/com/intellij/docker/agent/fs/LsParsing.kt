package com.intellij.docker.agent.fs

import java.time.OffsetDateTime
import java.time.format.DateTimeParseException
import java.util.regex.Pattern

private val LS_ENTRY_PATTERN = Pattern.compile(
  // Any one of:
  // - '-': regular file
  // - 'd': directory
  // - 'l': symbolic link
  "^(?<kind>[-dl]).{9}" +

  // Skip "extended" attributes sign which is either:
  // - '@' -- apparently this file has extended attributes;
  // - '.' -- apparently there are no extended attributes;
  // - ' ' -- nothing;
  ".?\\h+" +

  // Skip number of links, numeric uid and gid
  "\\d+" + "\\h+" + "\\d+" + "\\h+" + "\\d+" + "\\h+" +

  // This group of digits is for file size -- we're interested
  "(?<size>\\d+)" + "\\h+" +

  // Parse-out the date (YYYY-MM-DD) and time (HH:MM:SS)
  // Here and below '\h' is for horizontal whitespace
  "(?<date>\\d{4}-\\d{2}-\\d{2})" + "\\h" + "(?<time>\\d{2}:\\d{2}:\\d{2})" +

  // Precision in nanoseconds (if any)
  "(?<nanos>\\.\\d{9})?" + "\\h" +

  // Parse out offset hours and minutes (as in '+0300')
  "(?<offsetHours>[+-]\\d{2})" + "(?<offsetMinutes>\\d{2})" + "\\h" +

  // Here goes filename and link target (if any)
  "(?<nameAndTarget>.+)" + "$")

private const val SYMLINK_DELIMITER = " -> "

/**
 * Parse a line of `ls` output which should look like:
 * ```
 * -rw-r--r--        1 1000 1000            0 2023-03-20 10:15:34.104523700 +0300 .idea/workspace.json
 * ```
 */
internal fun parseLsEntry(entry: String): LsEntry? {
  val matcher = LS_ENTRY_PATTERN.matcher(entry)
  // The pattern is anchored with ^ and $, so a line that doesn't match in full yields null.
  if (!matcher.find()) {
    return null
  }

  val kind = matcher.group("kind")[0]
  val isDirectory = kind == 'd'
  val isSymlink = kind == 'l'

  val nameAndTarget = matcher.group("nameAndTarget")
  var fixedName = nameAndTarget
  var target: String? = null
  if (isSymlink) {
    val delimiterPos = nameAndTarget.indexOf(SYMLINK_DELIMITER)
    // Requiring a position above zero keeps an empty name. Without a delimiter, the whole text is
    // the name and target stays null.
    if (delimiterPos > 0) {
      fixedName = nameAndTarget.substring(0, delimiterPos)
      target = nameAndTarget.substring(delimiterPos + SYMLINK_DELIMITER.length)
    }
  }

  val length = try {
    // Digits that overflow a Long make the entry null.
    matcher.group("size").toLong()
  }
  catch (e: NumberFormatException) {
    return null
  }

  val lastModified = try {
    // A missing fraction defaults to zero nanos, so the parsed text keeps one shape.
    val nanos = (matcher.group("nanos") ?: ".000000000")

    // Builds ISO text, e.g. "2023-03-20T10:15:34.104523700+03:00" from "+0300".
    OffsetDateTime
      .parse(matcher.group("date") + "T" + matcher.group("time") + nanos + matcher.group("offsetHours") + ":" + matcher.group("offsetMinutes"))
      .toInstant()
      .toEpochMilli()
  }
  catch (e: DateTimeParseException) {
    // Dates the regex accepts but the calendar rejects, such as month 13, give null.
    return null
  }

  return LsEntry(fixedName, isDirectory, length, lastModified, isSymlink, target)
}
