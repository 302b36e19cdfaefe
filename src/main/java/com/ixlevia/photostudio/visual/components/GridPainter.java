/*
 * Draws a grid of near-square cells over a rectangle given in view coordinates, using static state
 * that other code sets through static methods. setGridBounds stores the unscaled rectangle and,
 * when an instance is registered, scales it by the view's zoom and recomputes the cell size;
 * onDraw then draws the inner lines. Visibility comes from a remote config value: option 2 shows
 * the grid from the start, and only option 1 lets showGrid and hideGrid toggle it.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.context.StudioLib;
import com.ixlevia.posters.R;

public class GridPainter extends View {
    /**
     * Scaled rectangle that is actually drawn; originalBounds keeps the unscaled one so each
     * rescale starts over.
     */
    public static final RectF gridBounds = new RectF();
    public static final RectF originalBounds = new RectF();
    public static final Matrix gridMatrix = new Matrix();

    public static boolean gridVisible;
    public static GridPainter instance;
    public static float cellWidth;
    public static float cellHeight;

    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // 'display grid' setting: 1 means the grid is shown and hidden manually, 2 means it is shown by default
    private static int displayOption;
    private static int columnCount;
    private static int rowCount;
    private float strokeWidth;
    private float scale = 1.0f;

    public GridPainter(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadDisplayOption();
        initStrokePaint();
    }

    private void applyScale() {
        // scale the original bounds around the top center of the view
        gridBounds.set(originalBounds);
        gridMatrix.reset();
        gridMatrix.preScale(scale, scale, getWidth() / 2f, 0f);
        gridMatrix.mapRect(gridBounds);

        computeCellSize();
        postInvalidate();
    }


    private static void computeCellSize() {
        // Желаемое число клеток
        final int DESIRED = 7;
        float w = gridBounds.width();
        float h = gridBounds.height();

        // The smaller of the two seven-way splits sets a square cell size, the counts are how many
        // such cells fit, and the sizes are then stretched so whole cells fill the bounds exactly.
        // For 710 x 350 this gives cell 50, 14 columns and 7 rows, cellWidth about 50.7 and
        // cellHeight 50.
        cellWidth = w / DESIRED;
        cellHeight = h / DESIRED;

        float cellSize = Math.min(cellWidth, cellHeight);       // квадратная ячейка

        columnCount = (int) (w / cellSize);
        rowCount    = (int) (h / cellSize);

        cellWidth  = w / columnCount;
        cellHeight = h / rowCount;
    }

    public static void hideGrid() {
        if (displayOption == 1) {
            gridVisible = false;
            if (instance != null) {
                instance.invalidate(); // перерисовать без сетки
            }
        }
    }

    public static void showGrid() {
        if (displayOption == 1) {
            gridVisible = true;
            if (instance != null) {
                instance.invalidate(); // перерисовать с сеткой
            }
        }
    }

    private void initStrokePaint() {
        // Half the border dimension; onDraw also uses it as the offset of the second line in each
        // pair.
        strokeWidth = getResources().getDimension(R.dimen.borderWidth) / 2f;
        // defines a step for grid colored lines

        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(strokeWidth);
    }

    public static void setGridBounds(float left, float top, float right, float bottom) {
        gridBounds.set(left, top, right, bottom);
        originalBounds.set(left, top, right, bottom);
        if (instance != null) {
            instance.applyScale();
        }
    }

    public static void loadDisplayOption() {
        // Called from the constructor, so every new view rereads the option and resets visibility
        // to its default.
        displayOption = StudioLib.getRemoteConfig().getInt("DISPLAY_GRID");
        gridVisible = displayOption == 2;
    }

    public static int getDisplayOption() {
        return displayOption;
    }

    public static void setDisplayOption(int option) {
        displayOption = option;
        gridVisible = option == 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!gridVisible) return;

        float left = gridBounds.left;
        float top = gridBounds.top;
        float right = gridBounds.right;
        float bottom = gridBounds.bottom;

        // rendering vertical lines
        for (int i = 1; i < columnCount; i++) {
            // Only inner lines are drawn, starting at index 1, so the outer edges get none; each
            // line is drawn twice, the second copy in another colour and shifted right by
            // strokeWidth.
            gridPaint.setColor(0x96000000);
            canvas.drawLine(left + cellWidth * i, top, left + cellWidth * i, bottom, gridPaint);
            gridPaint.setColor(0x96FFFFFF);
            canvas.drawLine(left + cellWidth * i + strokeWidth, top, left + cellWidth * i + strokeWidth, bottom, gridPaint);
        }

        // rendering horizontal lines
        for (int i = 1; i < rowCount; i++) {
            // Same pairing for rows, with the second copy shifted down by strokeWidth.
            gridPaint.setColor(0x96000000);
            canvas.drawLine(left, top + cellHeight * i, right, top + cellHeight * i, gridPaint);
            gridPaint.setColor(0x96FFFFFF);
            canvas.drawLine(left, top + cellHeight * i + strokeWidth, right, top + cellHeight * i + strokeWidth, gridPaint);
        }
    }

    /**
     * The stored scale also applies to later setGridBounds calls, since applyScale always reads
     * it.
     */
    public void setScale(float scale) {
        this.scale = scale;
        applyScale();
    }
}
