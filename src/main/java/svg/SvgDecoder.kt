/*
 * A Glide ResourceDecoder that parses the stream with AndroidSVG, sizes the document to the
 * requested target, and renders it onto a bitmap taken from Glide's pool. The returned resource is
 * tied to that pool, so Glide can reuse the bitmap once the resource is released.
 */
package svg

import android.graphics.Bitmap
import android.graphics.Canvas
import com.bumptech.glide.Glide
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.ResourceDecoder
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.resource.bitmap.BitmapResource
import com.bumptech.glide.request.target.Target
import com.caverock.androidsvg.SVG
import com.caverock.androidsvg.SVGParseException
import java.io.IOException
import java.io.InputStream

/** Lets Glide show SVG images (the campaign splash): the document is drawn into a pooled bitmap. */
class SvgDecoder(private val glide: Glide) : ResourceDecoder<InputStream, Bitmap> {

    /**
     * Accepts every stream. A source that does not parse fails later, in decode, as an
     * IOException.
     */
    override fun handles(source: InputStream, options: Options): Boolean = true

    @Throws(IOException::class)
    override fun decode(source: InputStream, width: Int, height: Int, options: Options): Resource<Bitmap>? {
        val svg = try {
            SVG.getFromInputStream(source)
        } catch (e: SVGParseException) {
            // The parse error is rethrown as the IOException that decode declares, so Glide treats
            // it as a failed load.
            throw IOException("Cannot load SVG", e)
        }
        // SIZE_ORIGINAL means use the document's own size. A requested width of 200 stays 200.
        val w = if (width == Target.SIZE_ORIGINAL) svg.documentWidth.toInt() else width
        val h = if (height == Target.SIZE_ORIGINAL) svg.documentHeight.toInt() else height
        // The view box must hold the original size before the document size is changed. Otherwise
        // the drawing would be cropped rather than scaled into w × h.
        if (svg.documentViewBox == null) {
            svg.setDocumentViewBox(0f, 0f, svg.documentWidth, svg.documentHeight)
        }
        svg.documentWidth = w.toFloat()
        svg.documentHeight = h.toFloat()
        val bitmap = glide.bitmapPool.get(w, h, Bitmap.Config.ARGB_8888)
        svg.renderToCanvas(Canvas(bitmap))
        // BitmapResource hands the bitmap back to the same pool when Glide releases it.
        return BitmapResource.obtain(bitmap, glide.bitmapPool)
    }
}
