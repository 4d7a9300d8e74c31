package com.welriro.wolfos.ui.root

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.min
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import kotlin.math.floor

/** Dark/light module colours (opaque ARGB). */
private const val DARK_MODULE = 0xFF000000.toInt()
private const val LIGHT_MODULE = 0xFFFFFFFF.toInt()

/** Quiet-zone margin, in modules, around the QR code. */
const val QR_MARGIN_MODULES = 1

/** Encodes [text] to a QR [BitMatrix] with error correction M and a
 *  [QR_MARGIN_MODULES]-module margin. */
fun qrMatrix(text: String): BitMatrix =
    QRCodeWriter().encode(
        text,
        BarcodeFormat.QR_CODE,
        0,
        0, // natural size; the composable scales it to the render size
        mapOf(
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.MARGIN to QR_MARGIN_MODULES,
        ),
    )

/** Rasterizes a [BitMatrix] to an [ImageBitmap], one pixel per module. */
fun BitMatrix.toImageBitmap(): ImageBitmap {
    val pixels = IntArray(width * height)
    for (y in 0 until height) {
        for (x in 0 until width) {
            // Row-major order, as createBitmap expects when the stride equals width.
            pixels[y * width + x] = if (get(x, y)) DARK_MODULE else LIGHT_MODULE
        }
    }
    return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).asImageBitmap()
}

/**
 * Renders [text] as a QR code sized as large as possible without exceeding
 * [maxSize] or the container's available space. Each module is drawn whole-pixel so
 * the quiet zone and edges stay crisp for scanning.
 */
@Composable
fun QrCodeImage(
    text: String,
    contentDescription: String?,
    maxSize: Dp,
    modifier: Modifier = Modifier,
) {
    // ZXing throws for empty text or text too long for level M, and the exception propagates out
    // of composition.
    val matrix = remember(text) { qrMatrix(text) }
    // The matrix changes only with [text], so the bitmap is rebuilt only for new text.
    val bitmap = remember(matrix) { matrix.toImageBitmap() }
    BoxWithConstraints(modifier = modifier, contentAlignment = Alignment.Center) {
        val density = LocalDensity.current
        // With unbounded height, as in a vertical scroll, only width and [maxSize] limit the size.
        val available = min(
            if (constraints.hasBoundedHeight) min(maxWidth, maxHeight) else maxWidth,
            maxSize,
        )
        val availablePx = with(density) { available.toPx() }
        // Whole-pixel module size so the quiet zone and edges stay crisp under scanning.
        val moduleSize = floor(availablePx / matrix.width).coerceAtLeast(1f)
        // The image side is a whole multiple of the module count. For example, 23 modules in 300
        // px gives 13 px modules and a 299 px image. With less than one pixel per module, it still
        // uses one and overflows the space.
        val sizeDp = with(density) { (moduleSize * matrix.width).toDp() }
        Image(
            bitmap = bitmap,
            contentDescription = contentDescription,
            modifier = Modifier.size(sizeDp),
            contentScale = ContentScale.FillBounds,
            filterQuality = FilterQuality.None, // keep module edges sharp
        )
    }
}
