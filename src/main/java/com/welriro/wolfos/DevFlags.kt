package com.welriro.wolfos

/**
 * Development overrides for runtime gates. They can only be true in a debug build.
 */
object DevFlags {
    /** Skips the license gate. */
    @Suppress("KotlinConstantConditions")
    val skipLicense: Boolean = inDebugBuildOnly(false)

    /** Skips the privilege gate. */
    @Suppress("KotlinConstantConditions")
    val skipPrivilege: Boolean = inDebugBuildOnly(false)

    /**
     * The build type is a parameter, so both cases can be checked. When debugBuild is false, the
     * result is false for any flag.
     */
    internal fun inDebugBuildOnly(flag: Boolean, debugBuild: Boolean = BuildConfig.DEBUG): Boolean =
        debugBuild && flag
}
