/*
 * Read-only contract for a gradient's default angle and stops, plus the REPEAT tile-mode ordinal.
 */
package gradient;

import android.graphics.Shader;

public interface GradientSpec {
    double getDefaultAngle();
    ColorPosition[] getColors();

    int REPEAT_MODE = Shader.TileMode.REPEAT.ordinal();
}
