/*
 * Plain geometry values: a width and height Size, an AspectRatio made only through of(), and Shape
 * kinds that each carry just an integer style.
 */
package app.translation.camera.capture.geometry

data class Size(val width: Int, val height: Int)

class AspectRatio private constructor(val x: Int, val y: Int) {
    /**
     * Uses float division, so of(4, 3) gives about 1.333; a y of 0 gives Infinity or NaN instead
     * of throwing.
     */
    fun ratio(): Float = x.toFloat() / y

    companion object {
        @JvmStatic
        fun of(width: Int, height: Int) = AspectRatio(width, height)
    }
}

interface Shape {
    val style: Int
}

class ShapeWrapper(val shape: Shape) : Shape by shape

class BeveledShape(override val style: Int) : Shape
class CircleShape(override val style: Int) : Shape
class CornerShape(override val style: Int) : Shape
class OvalShape(override val style: Int) : Shape
class PillShape(override val style: Int) : Shape
class SquareShape(override val style: Int) : Shape
