/*
 * Wraps an external texture that the EGL core creates from a SurfaceTexture, and releases it
 * through the base class.
 */
package app.gl.external

import android.graphics.SurfaceTexture
import app.gl.EglCore

open class ExternalTexture(eglCore: EglCore, surfaceTexture: SurfaceTexture)
    : ExternalTextureBase(eglCore, eglCore.createExternalTexture(surfaceTexture)) {

    override fun release() {
        super.release()
    }
}
