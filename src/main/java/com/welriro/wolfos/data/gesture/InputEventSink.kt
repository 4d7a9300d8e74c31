/*
 * Callback that InputEventReader invokes once per complete event, with the timestamp dropped.
 */
package com.welriro.wolfos.data.gesture

fun interface InputEventSink {
    fun onEvent(type: Int, code: Int, value: Int)
}
