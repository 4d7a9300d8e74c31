package com.welriro.wolfos.data.gesture

/**
 * Parses a binary stream of raw Linux input_event structs. Each event is
 *
 *   timestamp | type[2] code[2] | value[4]
 *   64-bit:   24 bytes; 32-bit: 16 bytes
 *
 * A partial event at a read-chunk boundary is carried over to the next call.
 * Timestamps are ignored — only type/code/value matter.
 */
class InputEventReader(private val eventSize: Int) {

    /**
     * Holds the head of an event split across reads; between calls it keeps at most eventSize - 1
     * bytes.
     */
    private val carry = ByteArray(eventSize)
    private var carried = 0

    fun feed(bytes: ByteArray, length: Int, sink: InputEventSink) {
        var offset = 0
        if (carried > 0) {
            val need = eventSize - carried
            val take = minOf(need, length)
            System.arraycopy(bytes, 0, carry, carried, take)
            carried += take
            offset += take
            // A chunk too short to finish the carried event is fully consumed here, so nothing is
            // left to scan.
            if (carried < eventSize) return // still incomplete
            emit(carry, 0, sink)
            carried = 0
        }
        // For example, with eventSize 24 and 30 fresh bytes, one event is emitted and 6 bytes are
        // carried, so the next call needs 18 more.
        while (length - offset >= eventSize) {
            emit(bytes, offset, sink)
            offset += eventSize
        }
        val rem = length - offset
        if (rem > 0) {
            System.arraycopy(bytes, offset, carry, 0, rem)
            carried = rem
        }
    }

    private fun emit(b: ByteArray, at: Int, sink: InputEventSink) {
        // Fields are the last 8 bytes of the struct regardless of 32/64-bit.
        val f = at + eventSize - FIELDS_BYTES
        sink.onEvent(u16(b, f), u16(b, f + 2), s32(b, f + 4))
    }

    /**
     * Little-endian unsigned 16-bit read.
     */
    private fun u16(b: ByteArray, i: Int): Int = (b[i].toInt() and 0xFF) or ((b[i + 1].toInt() and 0xFF) shl 8)

    /**
     * Little-endian 32-bit read; the top byte supplies the sign.
     */
    private fun s32(b: ByteArray, i: Int): Int =
        (b[i].toInt() and 0xFF) or
            ((b[i + 1].toInt() and 0xFF) shl 8) or
            ((b[i + 2].toInt() and 0xFF) shl 16) or
            ((b[i + 3].toInt() and 0xFF) shl 24) // wraps to negative

    companion object {
        // The timestamp is two 8-byte fields on 64-bit and two 4-byte fields on 32-bit.
        const val SIZE_64 = 16 + 8 // TIMESTAMP_BYTES + FIELDS_BYTES
        const val SIZE_32 = 8 + 8
        private const val FIELDS_BYTES = 8
        fun sizeFor(is64Bit: Boolean): Int = if (is64Bit) SIZE_64 else SIZE_32
    }
}
