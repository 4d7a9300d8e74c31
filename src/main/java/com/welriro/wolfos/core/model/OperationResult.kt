package com.welriro.wolfos.core.model

/**
 * Nghiệp vụ trả về kết quả **kèm cách làm** ([Strategy]), không phải đúng/sai trơ trọi.
 *
 * Ba trạng thái có nghĩa khác nhau cho UI: xong sạch / xong có hạn chế / không làm được.
 */
sealed interface OperationResult<out T> {
    /** Thành công sạch bằng [via]. */
    data class Success<T>(val value: T, val via: Strategy) : OperationResult<T>

    /**
     * Làm được nhưng có hạn chế. [limitation] đi cùng kết quả, không bị nuốt mất khi UI chỉ
     * đọc giá trị.
     */
    data class Partial<T>(
        val value: T,
        val via: Strategy,
        val limitation: CapabilityReason,
    ) : OperationResult<T>

    /** Không làm được vì [reason]; [remedy] là cách khắc phục nếu có. */
    data class Failure(
        val reason: CapabilityReason,
        val remedy: Remedy? = null,
        val cause: Throwable? = null,
    ) : OperationResult<Nothing>
}
