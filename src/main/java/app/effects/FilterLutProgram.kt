/*
 * Applies a colour lookup filter. A bitmap is uploaded once as a lookup texture on unit 1, and
 * each draw samples the caller's 2D input texture on unit 0 and replaces each channel through the
 * lookup. setInputTexture must be called before drawing, and the override of l() deletes only the
 * lookup texture.
 */
package app.effects

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils
import app.render.VertexBuffer

class FilterLutProgram(filterBitmap: Bitmap): com.otaliastudios.opengl.program.d_2(vertexShader, fragmentShader) {

    private var inputTexture: Int = 0
    private var lutTexture: Int = 0
    init {
        // Create the lookup texture from the filter bitmap
        val bitmapTexture = IntArray(1)
        // Construction issues GL calls, so it must happen on a thread with a current GL context.
        GLES20.glGenTextures(1, bitmapTexture, 0)
        lutTexture = bitmapTexture[0]

        // The lookup texture uses texture unit 1; the draw binds that same unit and
        // sets the sampler to the same number.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lutTexture)

// ... the texture parameters
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)

        // Nearest filtering returns one lookup texel per input level, with no blending between
        // neighbours.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST)


// Load the bitmap into the bound texture.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, filterBitmap, 0)
    }

    override fun k(drawable: VertexBuffer, modelViewProjectionMatrix: FloatArray) {
        super.k(drawable, modelViewProjectionMatrix)

        val sTextureLocation = GLES20.glGetUniformLocation(g(), "sTexture")
        val filterDataTextureLocation = GLES20.glGetUniformLocation(g(), "filterDataTexture")
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        // Texture name 0 is bound here until setInputTexture supplies a real one; the sampler is a
        // plain 2D texture, not an external one.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTexture)
        GLES20.glUniform1i(sTextureLocation, 0) // the GLES20.GL_TEXTURE must bind with the number


        GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lutTexture)
        GLES20.glUniform1i(filterDataTextureLocation, 1) // the GLES20.GL_TEXTURE must bind with the number

        GLES20.glEnable(GLES20.GL_BLEND)
        // The output alpha is always 1.0, so this function replaces the destination outright.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
    }

    override fun l() {
        super.l()
        val textures = IntArray(1)
        textures[0] = lutTexture
        // Only the lookup texture is deleted; the input texture stays owned by whoever passed it
        // in.
        GLES20.glDeleteTextures(1, textures, 0)
    }

    fun setInputTexture(texture: Int) {
        this.inputTexture = texture;
    }

    /**
     * The fragment shader reads only the first row of the lookup bitmap: an input red of 0.5
     * samples x 0.5 and keeps that texel's red, green and blue are looked up the same way, and
     * alpha is forced to 1.0.
     */
    companion object {
        // language=GLSL
        private const val vertexShader = """uniform mat4 uMVPMatrix;
uniform mat4 uTexMatrix;
attribute vec4 aPosition;
attribute vec4 aTextureCoord;
varying vec2 vTextureCoord;
uniform int applyTransform;void main() {
    gl_Position = uMVPMatrix * aPosition;
    vTextureCoord = (uTexMatrix * aTextureCoord).xy;
}
"""

        // language=GLSL
        private const val fragmentShader = """#extension GL_OES_EGL_image_external : require
precision mediump float;precision mediump int;uniform sampler2D sTexture;uniform sampler2D filterDataTexture;varying vec2 vTextureCoord;void main () {   vec4 color = texture2D(sTexture, vTextureCoord);   vec4 colorR = texture2D(filterDataTexture, vec2(color.r, 0.0));   vec4 colorG = texture2D(filterDataTexture, vec2(color.g, 0.0));   vec4 colorB = texture2D(filterDataTexture, vec2(color.b, 0.0));   gl_FragColor = vec4(colorR.r, colorG.g, colorB.b,  1.0);}"""
    }
}
