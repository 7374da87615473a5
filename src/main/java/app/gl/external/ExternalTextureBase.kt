package app.gl.external

import android.opengl.GLES20
import app.gl.EglCore

/** An external texture made in eglCore; release() deletes it. */
open class ExternalTextureBase(protected val eglCore: EglCore, val textureId: Int) {
    open fun release() {
        GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
    }
}
