package com.welriro.wolfos.data.privilege

import android.os.Parcel
import android.os.Parcelable

/**
 * Outcome of one privileged command: its exit code and its output (stdout and stderr).
 * Crosses the [IPrivilegedService] binder, hence Parcelable.
 */
data class ExecResult(val exitCode: Int, val output: String) : Parcelable {

    /** The command exited with 0. */
    val success: Boolean get() = exitCode == 0

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(exitCode)
        dest.writeString(output)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ExecResult> = object : Parcelable.Creator<ExecResult> {
            override fun createFromParcel(source: Parcel): ExecResult =
                ExecResult(source.readInt(), source.readString() ?: "")

            override fun newArray(size: Int): Array<ExecResult?> = arrayOfNulls(size)
        }
    }
}
