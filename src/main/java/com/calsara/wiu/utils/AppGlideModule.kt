/*
 * Configures Glide so image streams can be decoded into Bitmaps by SvgDecoder, without scanning
 * the manifest for older module declarations.
 */
package com.calsara.wiu.utils

import android.content.Context
import android.graphics.Bitmap
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import java.io.InputStream
import svg.SvgDecoder

@Suppress("unused")
@GlideModule
class AppGlideModule : com.bumptech.glide.module.AppGlideModule() {
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        // Because append places SvgDecoder after Glide's existing InputStream-to-Bitmap decoders,
        // the built-in ones are tried first.
        registry.append(
            InputStream::class.java,
            Bitmap::class.java,
            SvgDecoder(glide)
        )
    }

    override fun isManifestParsingEnabled(): Boolean {
        // Returning false makes Glide skip reading modules declared in the manifest.
        return false
    }
}
