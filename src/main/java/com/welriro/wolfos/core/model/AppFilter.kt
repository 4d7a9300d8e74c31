/*
 * Three filter choices for apps: all, normal, or system.
 */
package com.welriro.wolfos.core.model

enum class AppFilter { ALL, NORMAL, SYSTEM }
