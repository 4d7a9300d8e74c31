package com.welriro.wolfos.core.model

/**
 * Vệt để kéo đổi tỉ lệ. [axis] là chiều vệt chạy, [track] là số thứ tự trong trục đó.
 * [positionPx] là vị trí hiện tại, kéo được trong khoảng [minPx]..[maxPx];
 * [crossStart]..[crossEnd] là đoạn vệt trải theo chiều vuông góc.
 */
data class PaneDivider(
    val axis: Axis,
    val track: Int,
    val positionPx: Int,
    val minPx: Int,
    val maxPx: Int,
    val crossStart: Int,
    val crossEnd: Int,
)
