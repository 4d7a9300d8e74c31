/*
 * Grades a car metric as NORMAL, WARNING or CRITICAL.
 */
package com.welriro.wolfos.core.model

enum class CarMetricLevel { NORMAL, WARNING, CRITICAL }
