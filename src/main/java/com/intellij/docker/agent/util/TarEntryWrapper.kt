package com.intellij.docker.agent.util

import java.io.InputStream
import org.apache.commons.compress.archivers.tar.TarArchiveEntry

/**
 * A tar entry; [stream] reads its data until the next entry is asked for.
 */
data class TarEntryWrapper(val stream: InputStream, val entry: TarArchiveEntry)
