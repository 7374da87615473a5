/*
 * Owns one GL texture name on a given texture unit and target, either adopting a supplied id or
 * generating a new one. When it generates the id, the init block runs inside
 * OverlayUtils.useAndRelease(this). There it allocates storage only if all five size and format
 * values are given, then sets nearest minification, linear magnification and edge clamping. bind
 * activates the unit before binding. unbind binds 0 and resets the active unit to GL_TEXTURE0.
 */
package app.gl.texture

import android.opengl.GLES11Ext
import android.opengl.GLES20
import app.gl.GlUtils
import app.gl.Resource
import app.translation.overlay.util.OverlayUtils

class GlResource(private val textureUnit: Int,
                 private val target: Int,
                 textureId: Int?,
                 internalFormat: Int?,
                 width: Int?,
                 height: Int?,
                 format: Int?,
                 type: Int?) : Resource {
    /**
     * A supplied id is adopted as is; otherwise one new name is generated and checked for a GL
     * error.
     */
    val textureId: Int = textureId ?: run {
        val textures = IntArray(1)
        GLES20.glGenTextures(textures.size, textures, 0)
        GlUtils.checkGlError("glGenTextures")
        textures[0]
    }

    init {
        // This tests the constructor argument, not the property, so parameters are set only on
        // textures this object generated, and adopted ids keep their existing state.
        if (textureId == null) {
            // Initialize the texture size and parameters
            OverlayUtils.useAndRelease(this) {
                // Storage is allocated with null data only when every size and format argument is
                // non-null; the secondary constructor passes none, so its textures get no image
                // here.
                if (width != null && height != null && format != null && internalFormat != null && type != null) {
                    GLES20.glTexImage2D(target, 0, internalFormat, width, height, 0,
                            format, type, null)
                }
                GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST.toFloat())
                GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
                GlUtils.checkGlError("glTexParameter")
            }
        }
    }

    /**
     * Defaults to unit 0 and the external OES target, with no storage allocation.
     */
    @JvmOverloads
    constructor(textureUnit: Int = GLES20.GL_TEXTURE0,
                target: Int = GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                textureId: Int? = null) : this(textureUnit, target, textureId, null, null, null, null, null)

    override fun bind() {
        GLES20.glActiveTexture(textureUnit)
        GLES20.glBindTexture(target, textureId)
        GlUtils.checkGlError("bind")
    }

    override fun unbind() {
        GLES20.glBindTexture(target, 0)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GlUtils.checkGlError("unbind")
    }
}
