/*
 * Sends and fetches files over one AdbStream using packets of a four-character id followed by a
 * little-endian int argument. send announces the path and mode, streams DATA chunks, ends with
 * DONE and waits for OKAY. recv requests a path and copies DATA payloads into the sink until DONE
 * or FAIL. Both reuse one buffer, cleared first, and close sends QUIT before closing the stream.
 */
package dadb

import java.io.IOException
import java.nio.charset.StandardCharsets.UTF_8
import okio.Buffer
import okio.Sink
import okio.Source

class AdbSyncStream(
    private val stream: AdbStream,
) : AutoCloseable {
    private val buffer = Buffer()

    fun send(
        source: Source,
        remotePath: String,
        mode: Int,
        lastModifiedMs: Long,
    ) {
        // The SEND argument is the UTF-8 byte length of this text, e.g. "/sdcard/a,420" gives 13.
        val pathAndMode = "$remotePath,$mode"
        writePacket(SEND, pathAndMode.toByteArray().size)
        stream.sink.writeString(pathAndMode, UTF_8)
        stream.sink.flush()

        buffer.clear()
        while (true) {
            // At most 64,000 bytes per chunk; the count read becomes the DATA length, so each
            // header matches its payload.
            val bytesRead = source.read(buffer, 64 * 1000L)
            if (bytesRead == -1L) break
            writePacket(DATA, bytesRead.toInt())
            // writeAll drains the buffer for the next read; check throws if fewer bytes went out
            // than announced.
            check(bytesRead == stream.sink.writeAll(buffer))
        }

        // The DONE packet carries the modification time in seconds.
        writePacket(DONE, (lastModifiedMs / 1000L).toInt())
        stream.sink.flush()

        // Any reply other than OKAY, FAIL included, throws without reading its message.
        val packet = readPacket()
        if (packet.id != OKAY) {
            throw IOException("Unexpected sync packet id: ${packet.id}")
        }
    }

    fun recv(
        sink: Sink,
        remotePath: String,
    ) {
        writePacket(RECV, remotePath.toByteArray().size)
        stream.sink.writeString(remotePath, UTF_8)
        stream.sink.flush()

        buffer.clear()

        while (true) {
            val packet = readPacket()
            when (packet.id) {
                DONE -> break
                FAIL -> {
                    // For FAIL, the argument is the error text's length.
                    val message = stream.source.readString(packet.arg.toLong(), UTF_8)
                    throw IOException("Sync failed: $message")
                }
                DATA -> {
                    // Blocks until exactly arg bytes arrive, then empties the buffer into the
                    // sink.
                    stream.source.readFully(buffer, packet.arg.toLong())
                    buffer.readAll(sink)
                }
                else -> throw IOException("Unexpected sync packet id: ${packet.id}")
            }
        }

        sink.flush()
    }

    override fun close() {
        writePacket(QUIT, 0)
        stream.close()
    }

    private fun writePacket(
        id: String,
        arg: Int,
    ) {
        stream.sink.writeString(id, UTF_8)
        stream.sink.writeIntLe(arg)
        stream.sink.flush()
    }

    private fun readPacket(): Packet {
        // Reads exactly four bytes, the length of every id constant below.
        val id = stream.source.readString(4, UTF_8)
        val arg = stream.source.readIntLe()
        return Packet(id, arg)
    }

    companion object {
        private const val RECV = "RECV"
        private const val DATA = "DATA"
        private const val DONE = "DONE"
        private const val SEND = "SEND"
        private const val OKAY = "OKAY"
        private const val FAIL = "FAIL"
        private const val QUIT = "QUIT"
    }
}
