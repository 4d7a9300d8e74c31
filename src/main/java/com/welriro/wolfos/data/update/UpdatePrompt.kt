package com.welriro.wolfos.data.update

/**
 * Whether to offer [versionCode] now: always without a snooze, always for a version other than the snoozed
 * one, and for the snoozed version only once [now] has reached its deadline.
 */
fun shouldPrompt(versionCode: Int, snooze: UpdateSnooze?, now: Long): Boolean =
    snooze == null || versionCode != snooze.versionCode || now >= snooze.until
