/*
 * Helpers shared by overlay and camera code: trace logging, display size, Transformation
 * composition, centered crops, shape wrapping, scalar formulas, hit tests, float buffers and
 * bitmap blending. The only state is defaultDisplaySize, filled by the first width or height query
 * and then reused for every context.
 */
package app.translation.overlay.util

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.view.WindowManager
import app.translation.camera.capture.engine.transform.DelayTransformation
import app.translation.camera.capture.engine.transform.ParallelTransformation
import app.translation.camera.capture.engine.transform.SequenceTransformation
import app.translation.camera.capture.engine.transform.Transformation
import app.translation.camera.capture.geometry.AspectRatio
import app.translation.camera.capture.geometry.BeveledShape
import app.translation.camera.capture.geometry.CircleShape
import app.translation.camera.capture.geometry.CornerShape
import app.translation.camera.capture.geometry.OvalShape
import app.translation.camera.capture.geometry.PillShape
import app.translation.camera.capture.geometry.Shape
import app.translation.camera.capture.geometry.ShapeWrapper
import app.translation.camera.capture.geometry.Size
import app.translation.camera.capture.geometry.SquareShape
import app.gl.Resource
import app.translation.camera.render.overlay.text.layout.Anchor
import app.translation.overlay.AppContextHolder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.abs
import kotlin.math.sqrt

object OverlayUtils {
    @JvmField
    var defaultDisplaySize: Point? = null

    @JvmStatic
    @JvmOverloads
    fun logTraceEvent(eventName: String, key: String? = null, value: String? = null) {
        // Events are dropped during monkey test runs, or when the holder has no traceEvent.
        if (!ActivityManager.isUserAMonkey()) {
            AppContextHolder.traceEvent?.logEvent(eventName, key, value)
        }
    }

    @JvmStatic
    fun getDisplayWidth(context: Context): Int {
        return getDisplaySize(context).x
    }

    @JvmStatic
    fun getDisplayHeight(context: Context): Int {
        return getDisplaySize(context).y
    }

    /**
     * The Point is cached before getSize fills it in place, so the cached object is the same one
     * that is filled and returned.
     */
    private fun getDisplaySize(context: Context): Point {
        return if (defaultDisplaySize != null) {
            defaultDisplaySize!!
        } else {
            val result = Point()
            defaultDisplaySize = result
            (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getSize(
                result
            )
            result
        }
    }

    @JvmStatic
    fun parallelOf(vararg transformations: Transformation): Transformation {
        return ParallelTransformation(transformations.asList())
    }

    @JvmStatic
    fun sequenceOf(vararg transformations: Transformation): Transformation {
        return SequenceTransformation(transformations.asList())
    }

    @JvmStatic
    fun delayed(delay: Long, transformation: Transformation): Transformation {
        return DelayTransformation(delay, transformation)
    }


    /**
     * Returns the largest centered rectangle of the target ratio, reading ratio() as width over
     * height.
     */
    @JvmStatic
    fun computeCropRect(size: Size, aspectRatio: AspectRatio): Rect {
        val imageWidth = size.width
        val imageHeight = size.height

        // Ratios within 0.0005 count as equal and the whole image is returned, for example
        // 1920x1080 against 16:9.
        if (abs(aspectRatio.ratio() - imageWidth.toFloat() / imageHeight) <= 0.0005f) {
            return Rect(0, 0, imageWidth, imageHeight)
        }

        val imageRatio = AspectRatio.of(imageWidth, imageHeight)
        return if (imageRatio.ratio() > aspectRatio.ratio()) {
            // Case.1 Image is more Landscape than target aspect ratio, crop horizontally.
            val visualWidth = Math.round(aspectRatio.ratio() * imageHeight)
            // For example, 4000x2000 to 16:9 gives width 3556, offset 222 and Rect(222, 0, 3778,
            // 2000).
            val horizontalCropOffset = Math.round((imageWidth - visualWidth) / 2.0f)
            Rect(
                horizontalCropOffset,
                0,
                horizontalCropOffset + visualWidth,
                imageHeight
            )
        } else {
            // Case.2 Image is more Portrait than target aspect ratio, crop vertically
            val visualHeight = Math.round(imageWidth / aspectRatio.ratio())
            // For example, 4000x3000 to 16:9 gives height 2250, offset 375 and Rect(0, 375, 4000,
            // 2625).
            val verticalCropOffset = Math.round((imageHeight - visualHeight) / 2.0f)
            Rect(0, verticalCropOffset, imageWidth, verticalCropOffset + visualHeight)
        }
    }

    /**
     * Each factory passes style unchanged to its shape and wraps that shape in ShapeWrapper.
     */
    @JvmStatic
    fun createBeveledShape(style: Int): Shape {
        return ShapeWrapper(BeveledShape(style))
    }

    @JvmStatic
    fun createCircleShape(style: Int): Shape {
        return ShapeWrapper(CircleShape(style))
    }

    @JvmStatic
    fun createCornerShape(style: Int): Shape {
        return ShapeWrapper(CornerShape(style))
    }

    @JvmStatic
    fun createSquareShape(style: Int): Shape {
        return ShapeWrapper(SquareShape(style))
    }

    @JvmStatic
    fun createOvalShape(style: Int): Shape {
        return ShapeWrapper(OvalShape(style))
    }

    @JvmStatic
    fun createPillShape(style: Int): Shape {
        return ShapeWrapper(PillShape(style))
    }

    /**
     * Returns end - animatedBy * (animated - start); start 1, end 10, animated 3 and animatedBy 2
     * give 6.
     */
    @JvmStatic
    fun inverseScale(start: Float, end: Float, animated: Float, animatedBy: Float): Float {
        return end - animatedBy * (animated - start)
    }

    /**
     * Returns animated - (end - start) / animatedBy; the same inputs give -1.5, and animatedBy 0
     * gives infinity or NaN rather than an exception.
     */
    @JvmStatic
    fun inverseLinear(start: Float, end: Float, animated: Float, animatedBy: Float): Float {
        return animated - (end - start) / animatedBy
    }

    /**
     * Returns (animated - end) * animatedBy + start; the same inputs give -13.
     */
    @JvmStatic
    fun linearInterpolate(start: Float, end: Float, animated: Float, animatedBy: Float): Float {
        return (animated - end) * animatedBy + start
    }

    /**
     * Returns (animated - start) / animatedBy + end; the same inputs give 11.
     */
    @JvmStatic
    fun linearPosition(start: Float, end: Float, animated: Float, animatedBy: Float): Float {
        return (animated - start) / animatedBy + end
    }

    /**
     * x must be strictly between startX and endX, and y inclusive within centerY ± height. With
     * startX 0, endX 10, centerY 5 and height 2, point (0, 5) fails and (5, 7) passes.
     */
    @JvmStatic
    fun isInRangeAlongX(
        x: Float,
        y: Float,
        startX: Float,
        endX: Float,
        centerY: Float,
        height: Float
    ): Boolean {
        return (x > startX && x < endX) && (Math.abs(y - centerY) <= height)
    }

    /**
     * The same test with axes swapped: y strictly between startY and endY, and x within width of
     * centerX.
     */
    @JvmStatic
    fun isInRangeAlongY(
        x: Float,
        y: Float,
        centerX: Float,
        startY: Float,
        endY: Float,
        width: Float
    ): Boolean {
        return ((Math.abs(x - centerX) <= width) && y > startY) && y < endY
    }

    @JvmStatic
    fun distanceBetween(x1: Float, y1: Float, x2: Float, y2: Float): Float {
        val dx = x2 - x1
        val dy = y2 - y1
        return sqrt((dx * dx + dy * dy).toDouble()).toFloat()
    }

    /**
     * The block runs between bind and unbind, with the resource bound.
     */
    @JvmStatic
    fun useAndRelease(resource: Resource, block: () -> Unit) {
        resource.bind()
        block()
        resource.unbind()
    }

    @JvmStatic
    fun toFloatBuffer(vararg floatArray: Float): FloatBuffer {
        // Uses direct native-order storage. flip moves the limit to the written count and position
        // to 0, so toFloatBuffer(1f, 2f, 3f) reads three floats from index 0.
        val buffer =
            ByteBuffer.allocateDirect(floatArray.size * Float.SIZE_BYTES).order(
                ByteOrder.nativeOrder()
            ).asFloatBuffer()
                .put(floatArray)
        buffer.flip()
        return buffer
    }

    @JvmStatic
    fun allocateFloatBuffer(floatCount: Int): FloatBuffer {
        // A fresh direct buffer holds floatCount zeros at position 0, with its limit at capacity.
        val floatBuffer: FloatBuffer = ByteBuffer.allocateDirect(floatCount * Float.SIZE_BYTES)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()

        floatBuffer.limit(floatBuffer.capacity())
        return floatBuffer
    }


    @JvmStatic
    fun blendBitmaps(completedBitmap: Bitmap, translationBitmap: Bitmap, backgroundColor: Int): Bitmap {
        // The result takes completedBitmap's size and config. Layers go in order: completed image,
        // then backgroundColor over everything, then the translation bitmap.
        val resultBitmap = Bitmap.createBitmap(
            completedBitmap.width,
            completedBitmap.height,
            completedBitmap.config
        )
        val canvas = Canvas(resultBitmap)
        canvas.drawBitmap(completedBitmap, 0f, 0f, null)
        // drawColor blends source-over, so an opaque color hides the completed image and a
        // translucent one tints it.
        canvas.drawColor(backgroundColor)
        // Anchor offsets give the left and top position, and parts outside the result are clipped.
        canvas.drawBitmap(
            translationBitmap,
            Anchor.LEFT.offset,
            Anchor.TOP.offset,
            Paint()
        )
        canvas.save()
        canvas.restore()

        return resultBitmap
    }
}
