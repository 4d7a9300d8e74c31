// Stand-in for androidx.compose.ui:ui-text-google-fonts, which no registry here serves.
// Only the members the app calls (GoogleFont, GoogleFont.Provider, Font(googleFont, fontProvider, weight)).
// Instead of asking a font provider, the font loads the named family from the app's assets
// (fonts/<name>.ttf, copies of a font this machine has); without such a file the default font shows.
package androidx.compose.ui.text.googlefonts

import android.content.Context
import android.graphics.Typeface
import androidx.annotation.ArrayRes
import androidx.compose.ui.text.font.AndroidFont
import androidx.compose.ui.text.font.FontLoadingStrategy
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight

class GoogleFont(val name: String) {
    class Provider(
        val providerAuthority: String,
        val providerPackage: String,
        @ArrayRes val certificates: Int,
    )
}

fun Font(
    googleFont: GoogleFont,
    fontProvider: GoogleFont.Provider,
    weight: FontWeight = FontWeight.W400,
    style: FontStyle = FontStyle.Normal,
): androidx.compose.ui.text.font.Font = AssetFont(googleFont.name, weight, style)

private class AssetFont(
    val familyName: String,
    override val weight: FontWeight,
    override val style: FontStyle,
) : AndroidFont(FontLoadingStrategy.OptionalLocal, AssetLoader) {
    val path get() = "fonts/$familyName.ttf"
}

private object AssetLoader : AndroidFont.TypefaceLoader {
    override fun loadBlocking(context: Context, font: AndroidFont): Typeface? =
        runCatching { Typeface.createFromAsset(context.assets, (font as AssetFont).path) }.getOrNull()

    override suspend fun awaitLoad(context: Context, font: AndroidFont): Typeface? = loadBlocking(context, font)
}
