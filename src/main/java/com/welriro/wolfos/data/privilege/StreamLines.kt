package com.welriro.wolfos.data.privilege

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Streams [command] and hands each complete output line to [onLine] until the stream closes or the
 * caller is cancelled (which closes the stream). Returns false when the stream could not be opened.
 */
suspend fun PrivilegedShell.streamLines(command: String, onLine: (String) -> Unit): Boolean =
    // The flag lets exactly one of onExit, a failed open or cancellation finish this wait,
    // so the continuation is never resumed twice.
    suspendCancellableCoroutine { cont ->
        val done = AtomicBoolean(false)
        // Chunks can end mid-line, so an unfinished tail is kept here until its newline
        // arrives in a later chunk.
        val pending = StringBuilder()
        // A character's bytes can be split across chunks, so incomplete trailing bytes are
        // carried over and decoded together with the next chunk.
        val decoder = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE)
        var carry = ByteArray(0)
        val stream = streamShell(
            command = command,
            onStdout = { chunk ->
                val input = ByteBuffer.wrap(carry + chunk)
                val out = CharBuffer.allocate(input.remaining() + 1)
                decoder.decode(input, out, false)
                out.flip()
                pending.append(out)
                carry = ByteArray(input.remaining()).also { input.get(it) }
                var cut = pending.indexOf("\n")
                while (cut >= 0) {
                    val line = pending.substring(0, cut)
                    // This drops the line together with its newline, so the next search starts
                    // on fresh text.
                    pending.delete(0, cut + 1)
                    onLine(line)
                    cut = pending.indexOf("\n")
                }
            },
            onExit = { if (done.compareAndSet(false, true)) cont.resume(true) },
        )
        if (stream == null) {
            if (done.compareAndSet(false, true)) cont.resume(false)
        } else {
            // When the caller is cancelled (e.g. a setting changed), this closes the stream so
            // the old command's output stops.
            cont.invokeOnCancellation {
                done.set(true)
                runCatching { stream.close() }
            }
        }
    }
