package com.welriro.wolfos.ui.util

import androidx.annotation.StringRes

/**
 * SEAM bản địa hoá: một kết quả người-xem-được là DỮ LIỆU [UiMessage] (một resource id + tham số điền)
 * thay vì một chuỗi tiếng Anh cứng. UI ánh xạ sang văn bản đúng ngôn ngữ qua [text].
 */
data class UiMessage(
    @param:StringRes val resId: Int,
    val args: List<Any> = emptyList(),
)
