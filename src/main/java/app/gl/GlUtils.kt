package app.gl

import android.opengl.GLES20

object GlUtils {
    /** Throws when the last GL call failed, naming the operation. */
    @JvmStatic
    fun checkGlError(op: String) {
        val error = GLES20.glGetError()
        if (error != GLES20.GL_NO_ERROR) {
            throw RuntimeException(op + ": glError 0x" + Integer.toHexString(error))
        }
    }
}
