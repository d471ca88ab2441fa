/*
 * Turns an input stream of tar data into a lazy flow that yields one wrapper per archive entry,
 * all sharing one tar stream.
 */
package com.intellij.docker.agent.util

import java.io.InputStream

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream

object TarCompressionUtil {
  /**
   * Creates tar flow out of data input stream
   */
  fun InputStream.tarEntries(): Flow<TarEntryWrapper> = flow {
    val tarStream = TarArchiveInputStream(buffered())
    var entry = tarStream.nextEntry
    while (entry != null) {
      // The wrapper points at the shared stream. A collector should read the entry's content
      // before resuming, because nextEntry skips past any bytes left unread.
      emit(TarEntryWrapper(tarStream, entry))
      entry = tarStream.nextEntry
    }
  }
}
