package com.welriro.wolfos.data.sound

/** Turns the outside speaker on or off; returns whether the switch succeeded. */
interface OutsideSwitch {
    /**
     * The router calls this only under its lock, so its calls never overlap.
     */
    suspend fun switch(on: Boolean): Boolean
}
