/*
 * Robolectric test that SvgDecoder, built on the application's Glide instance, renders an SVG at
 * its declared size and throws IOException on truncated markup.
 */
package svg

import com.bumptech.glide.Glide
import com.bumptech.glide.load.Options
import com.bumptech.glide.request.target.Target
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class SvgDecoderTest {
    private val decoder = SvgDecoder(Glide.get(RuntimeEnvironment.getApplication()))

    @Test
    fun drawsTheDocumentAtItsSizeAndRejectsBrokenFiles() {
        val svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"20\" height=\"10\"><rect width=\"20\" height=\"10\" fill=\"#FF8800\"/></svg>"
        // SIZE_ORIGINAL for both dimensions requests no target size, so the bitmap should match
        // the root element's width of 20 and height of 10.
        val bitmap = decoder.decode(svg.byteInputStream(), Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL, Options())!!.get()
        assertEquals(20, bitmap.width)
        assertEquals(10, bitmap.height)

        try {
            decoder.decode("<svg".byteInputStream(), Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL, Options())
            // This is reached only when decode returned. It is an AssertionError, not an
            // IOException, so the catch below cannot swallow it and the test fails.
            throw AssertionError("a broken file was decoded")
        } catch (expected: IOException) {
        }
    }
}
