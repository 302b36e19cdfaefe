/*
 * Holds one layer's item, texture and color indexes, an optional extra id, a label and a point
 * array. Equality and hashing use only the int fields colorIndex, itemId, textureIndex, mode and
 * extraId, so the label and points never affect them.
 */
package app.model2;

public class LayerState2 {
    private String label;
    /**
     * The constructor keeps the caller's array reference and getPoints returns that same array, so
     * changes through either side are shared.
     */
    private final int[] points;

    private final int itemId;
    private final int textureIndex;
    private final int colorIndex;
    private int mode;
    private int extraId;

    public LayerState2(int itemId, int textureIndex, int colorIndex, String label, int[] points) {
        this.itemId = itemId;
        this.textureIndex = textureIndex;
        this.colorIndex = colorIndex;
        this.label = label;
        this.points = points;
    }

    public int[] getPoints() {
        return points;
    }

    public int getItemId() {
        return itemId;
    }

    public int getTextureIndex() {
        return textureIndex;
    }

    public int getExtraId() {
        return extraId;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        // Two layers with different labels or point arrays still compare equal when all five int
        // fields match.
        LayerState2 other = (LayerState2) obj;
        if (colorIndex != other.colorIndex) {
            return false;
        }
        if (itemId != other.itemId) {
            return false;
        }
        if (textureIndex != other.textureIndex) {
            return false;
        }
        if (mode != other.mode) {
            return false;
        }
        if (extraId != other.extraId) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Chains the same five fields as equals with multiplier 31, so equal objects hash alike;
        // for example itemId 2 with the others 0 gives 1→31→963→29853→925443→28688733.
        final int prime = 31;
        int result = 1;
        result = prime * result + colorIndex;
        result = prime * result + itemId;
        result = prime * result + textureIndex;
        result = prime * result + mode;
        result = prime * result + extraId;
        return result;
    }

    public LayerState2(int itemId, int textureIndex, int colorIndex, String label, int[] points, int extraId) {
        // Delegates to the five-argument constructor, which leaves extraId at 0, and only then
        // sets extraId.
        this(itemId, textureIndex, colorIndex, label, points);
        this.extraId = extraId;
    }

}
