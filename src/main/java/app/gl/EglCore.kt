package app.gl

import android.graphics.SurfaceTexture
import app.gl.texture.GlResource

/** The GL context that textures are made in. */
class EglCore {
    /** Makes a new external texture, attaches the SurfaceTexture to it and returns its id. */
    fun createExternalTexture(surfaceTexture: SurfaceTexture): Int {
        val textureId = GlResource().textureId
        surfaceTexture.attachToGLContext(textureId)
        return textureId
    }
}
