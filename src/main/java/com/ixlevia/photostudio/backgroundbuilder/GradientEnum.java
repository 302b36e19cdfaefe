package com.ixlevia.photostudio.backgroundbuilder;

import android.graphics.Color;

import gradient.ColorPosition;
import gradient.GradientSpec;

/**
 * The built-in gradients. Their colours are placeholders, two stops each, told apart by a hue of
 * their own (the golden angle from one to the next) and an angle that turns in 45 degree steps.
 */
public enum GradientEnum implements GradientSpec {
    g1, g2, g3, g4, g5, g6, g7, g8, g9, g10, g11, g12, g13, g14, g15, g16, g17, g18, g19, g20,
    g21, g22, g23, g24, g25, g26, g27, g28, g29, g30, g31, g32, g33, g34, g35, g36, g37, g38,
    g39, g40, g41, g42, g43, g44, g45, g46, g47, g48, g49, g50, g51, g52, g53, g54, g55, g56,
    g57, g58, g59, g60, g61, g62, g63, g64, g65, g66, g67, g68, g69, g70, g71, g72, g73, g74,
    g75, g76, g77, g78, g79, g80, g81, g82, g83, g84, g85, g86, g87, g88, g89, g90, g91, g92,
    g93, g94, g95, g96, g97, g98, g99, g100, g101, g102, g103, g104, g105, g106, g107, g108,
    g109, g110, g111, g112, g113, g114, g115, g116, g117, g118, g119, g120, g121, g122, g123,
    g124, g125, g126, g127, g128, g129, g130, g131, g132, g133, g134, g135, g136, g137, g138,
    g139, g140, g141, g142, g143, g144, g145, g146;

    @Override
    public double getDefaultAngle() {
        return 45 * (ordinal() % 8);
    }

    @Override
    public ColorPosition[] getColors() {
        double hue = Math.toRadians(ordinal() * 137.508);
        return new ColorPosition[]{new ColorPosition(0f, wheel(hue, 1f)), new ColorPosition(1f, wheel(hue + 1.0, 0.6f))};
    }

    private static int wheel(double hue, float value) {
        return Color.rgb((int) (255 * value * (0.5 + 0.5 * Math.cos(hue))),
                (int) (255 * value * (0.5 + 0.5 * Math.cos(hue - 2.0944))),
                (int) (255 * value * (0.5 + 0.5 * Math.cos(hue + 2.0944))));
    }
}
