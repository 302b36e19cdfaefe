/*
 * Draws an external texture with a blend mode chosen by name, and can split each frame into a
 * colour half and a mask half. The aspect ratio picks a side-by-side or stacked split, and each
 * draw sets the shader uniforms and then the GL blend function and equation for the mode.
 */
package app.effects

import android.opengl.GLES20
import android.opengl.GLES30
import app.render.VertexBuffer

class BlendModeProgram(private val blendMode: String): com.otaliastudios.opengl.program.d_2(vertexShader, fragmentShader) {

    /**
     * Stays 0 until setAspectRatio is called, so masks default to the stacked, top and bottom
     * layout.
     */
    private var aspectRatio = 0f

    override fun k(drawable: VertexBuffer, modelViewProjectionMatrix: FloatArray) {
        super.k(drawable, modelViewProjectionMatrix)

        val sTextureLocation = GLES20.glGetUniformLocation(g(), "sTexture")
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glUniform1i(sTextureLocation, 0) // the GLES20.GL_TEXTURE must bind with the number

        val useMask = GLES20.glGetUniformLocation(g(), "useMask")
        val applyTransform = GLES20.glGetUniformLocation(g(), "applyTransform")
        val orientation = GLES20.glGetUniformLocation(g(), "orientation")

        // Only "mask" turns on split sampling; the mode string then falls to the default alpha
        // blending branch below.
        GLES20.glUniform1i(useMask, if(blendMode == "mask") 1 else 0)
        // Wider than tall means side by side: 1.6 gives orientation 1, while exactly 1.0 or the
        // default 0 gives 0.
        GLES20.glUniform1i(orientation, if(aspectRatio > 1) 1 else 0)
        GLES20.glUniform1i(applyTransform, 1)
        GLES20.glUniform1i(sTextureLocation, 0)

        GLES20.glEnable(GLES20.GL_BLEND)
        // The equation is reset to add on every draw because darken and lighten switch it to MIN
        // or MAX, and that GL state would otherwise carry into later draws.
        GLES20.glBlendEquation(GLES20.GL_FUNC_ADD)
        when (blendMode) {
            "screen" -> {
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_COLOR)
            }
            "multiply" -> {
                GLES20.glBlendFunc(GLES20.GL_DST_COLOR, GLES20.GL_ZERO)
            }
            "overlay" -> {
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE)
            }
            "addition" -> {
                GLES20.glBlendFunc(GLES20.GL_ONE , GLES20.GL_ONE)
            }
            "darken" -> {
                GLES20.glBlendFunc(GLES20.GL_ONE , GLES20.GL_ONE)
                // With the MIN equation the blend factors are not applied, so each channel keeps
                // the smaller of source and destination; lighten below does the same with MAX.
                GLES20.glBlendEquation(GLES30.GL_MIN)
            }
            "lighten" -> {
                GLES20.glBlendFunc(GLES20.GL_ONE , GLES20.GL_ONE)
                GLES20.glBlendEquation(GLES30.GL_MAX)
            }
            else -> {
               GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
            }
        }
    }

    fun setAspectRatio(aspectRatio: Float) {
        this.aspectRatio = aspectRatio
    }

    /**
     * In mask mode the vertex shader halves the transformed coordinate on one axis for colour and
     * adds 0.5 for the mask, so side by side an x of 0.4 samples colour at 0.2 and mask at 0.7.
     * The fragment shader then takes RGB from the colour sample and alpha from the mask sample's
     * green channel.
     */
    companion object {
        // language=GLSL
        private const val vertexShader = """precision mediump int;uniform mat4 uMVPMatrix;
uniform mat4 uTexMatrix;
attribute vec4 aPosition;
attribute vec4 aTextureCoord;
varying vec2 vTextureCoord;
varying vec2 vTextureCoordAlpha;
uniform int useMask;uniform int orientation;uniform int applyTransform;void main() {
   if (applyTransform == 1) {       gl_Position = uMVPMatrix * aPosition;
   } else {       gl_Position = aPosition;
   }   if (useMask == 1) {       if (orientation == 1) {           vTextureCoord.x = (uTexMatrix * aTextureCoord).x * 0.5;
           vTextureCoord.y = (uTexMatrix * aTextureCoord).y;
           vTextureCoordAlpha.x = (uTexMatrix * aTextureCoord).x * 0.5 + 0.5;
           vTextureCoordAlpha.y = (uTexMatrix * aTextureCoord).y;
       } else {           vTextureCoord.x = (uTexMatrix * aTextureCoord).x;
           vTextureCoord.y = (uTexMatrix * aTextureCoord).y * 0.5;
           vTextureCoordAlpha.x = (uTexMatrix * aTextureCoord).x;
           vTextureCoordAlpha.y = (uTexMatrix * aTextureCoord).y * 0.5 + 0.5;
       }   } else {       vTextureCoord = (uTexMatrix * aTextureCoord).xy;
       vTextureCoordAlpha = (uTexMatrix * aTextureCoord).xy;
   }}
"""

        // language=GLSL
        private const val fragmentShader = """#extension GL_OES_EGL_image_external : require
precision mediump float;precision mediump int;uniform samplerExternalOES sTexture;uniform sampler2D filterDataTexture;uniform int useMask;varying vec2 vTextureCoord;varying vec2 vTextureCoordAlpha;
void main () {   vec4 color = texture2D(sTexture, vTextureCoord);   vec4 alpha = texture2D(sTexture, vTextureCoordAlpha);   if (useMask == 1) {       gl_FragColor = vec4(color.r, color.g, color.b, alpha.g);   } else {       gl_FragColor = color;   }}"""
    }
}
