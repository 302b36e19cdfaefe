/*
 * Holds a zoom level, pan offsets, two pairs of corner points and sizing parameters, and maps them
 * to and from JSON through the nested DeSerializer. The DeSerializer reads the fields through the
 * package-level static getters and writes them through setStateValues, which forwards to the
 * private setValues; copy uses the same setValues. None of these paths call setChanged or
 * notifyObservers, so observers of the Observable base hear nothing when a state is copied, parsed
 * or filled. Because Observable is not Serializable, Java serialization of a ZoomState keeps only
 * this class's own fields, not its observers.
 */
package com.ixlevia.photostudio.data;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Observable;

public class ZoomState extends Observable implements Serializable {
	private static final long serialVersionUID = -4039561625728716713L;

    private float mZoom;
    
    private float mPanX;
    
    private float mPanY;
    
    /**
     * Two corner points, top-left and bottom-right. The four Def fields below hold a second pair
     * of corners that is stored and serialized alongside them.
     */
    private float topLeftX;
    
    private float topLeftY;
    
    private float bottomRightX;
    
    private float bottomRightY;
    
    private float topLeftDefX;
    
    private float topLeftDefY;
    
    private float bottomRightDefX;
    
    private float bottomRightDefY;

    /**
     * Stored and serialized as given; nothing in this class reads or changes it outside setValues.
     */
    private boolean mIsDefault;
    
    private boolean mainWidth;
    
    private float wParam;
    
    private float hParam;
    
    /**
     * w and h start at 1 in a new ZoomState, but the DeSerializer sets them to 0 when their keys
     * are absent, so on missing input a parsed state differs from a freshly built one.
     */
    private float w = 1;
    
    private float h = 1;
    
    private float offsetX;
    
    private float offsetY;

    /**
     * These static package-level getters give read access to a state passed in explicitly; none of
     * them change it.
     */
    static float getTopLeftX(ZoomState state) {
		return state.topLeftX;
	}

	static float getTopLeftY(ZoomState state) {
		return state.topLeftY;
	}

	static float getBottomRightX(ZoomState state) {
		return state.bottomRightX;
	}

	static float getBottomRightY(ZoomState state) {
		return state.bottomRightY;
	}

	static float getTopLeftDefX(ZoomState state) {
		return state.topLeftDefX;
	}

	static float getTopLeftDefY(ZoomState state) {
		return state.topLeftDefY;
	}

	static float getBottomRightDefX(ZoomState state) {
		return state.bottomRightDefX;
	}

	static float getBottomRightDefY(ZoomState state) {
		return state.bottomRightDefY;
	}

	/**
	 * Implements both JsonSerializer and JsonDeserializer, so a single instance can handle
	 * ZoomState in both directions with Gson.
	 */
	public static class DeSerializer implements JsonDeserializer<ZoomState>, JsonSerializer<ZoomState> {

		@Override
		public JsonElement serialize(ZoomState src, Type typeOfSrc, JsonSerializationContext context) {
			// Writes all 19 values under keys equal to the field names, which are exactly the keys
			// deserialize looks for, so output from this method reads back into the same values.
			JsonObject jsonObject = new JsonObject();
			jsonObject.add("mZoom", new JsonPrimitive(getZoom(src)));
			jsonObject.add("mPanX", new JsonPrimitive(getPanX(src)));
			jsonObject.add("mPanY", new JsonPrimitive(getPanY(src)));
			jsonObject.add("topLeftX", new JsonPrimitive(getTopLeftX(src)));
			jsonObject.add("topLeftY", new JsonPrimitive(getTopLeftY(src)));
			jsonObject.add("bottomRightX", new JsonPrimitive(getBottomRightX(src)));
			jsonObject.add("bottomRightY", new JsonPrimitive(getBottomRightY(src)));
			jsonObject.add("topLeftDefX", new JsonPrimitive(getTopLeftDefX(src)));
			jsonObject.add("topLeftDefY", new JsonPrimitive(getTopLeftDefY(src)));
			jsonObject.add("bottomRightDefX", new JsonPrimitive(getBottomRightDefX(src)));
			jsonObject.add("bottomRightDefY", new JsonPrimitive(getBottomRightDefY(src)));
			jsonObject.add("mIsDefault", new JsonPrimitive(isDefault(src)));
			jsonObject.add("mainWidth", new JsonPrimitive(isMainWidth(src)));
			jsonObject.add("wParam", new JsonPrimitive(getWParam(src)));
			jsonObject.add("hParam", new JsonPrimitive(getHParam(src)));
			jsonObject.add("w", new JsonPrimitive(getW(src)));
			jsonObject.add("h", new JsonPrimitive(getH(src)));
			jsonObject.add("offsetX", new JsonPrimitive(getOffsetX(src)));
			jsonObject.add("offsetY", new JsonPrimitive(getOffsetY(src)));
			return jsonObject;
		}

		@Override
		public ZoomState deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
				throws JsonParseException {
			// getAsJsonObject throws IllegalStateException when the element is not a JSON object,
			// for example an array or a bare number.
			JsonObject jsonObject = json.getAsJsonObject();
			// Each absent key falls back to 0. A present key whose value is not numeric makes
			// getAsFloat throw; "mZoom":"x" raises a NumberFormatException, while a numeric string
			// such as "1.5" parses.
			float zoom = jsonObject.has("mZoom") ? jsonObject.get("mZoom").getAsFloat() : 0.0f;
			float panX = jsonObject.has("mPanX") ? jsonObject.get("mPanX").getAsFloat() : 0.0f;
			float panY = jsonObject.has("mPanY") ? jsonObject.get("mPanY").getAsFloat() : 0.0f;
			float topLeftX = jsonObject.has("topLeftX") ? jsonObject.get("topLeftX").getAsFloat() : 0.0f;
			float topLeftY = jsonObject.has("topLeftY") ? jsonObject.get("topLeftY").getAsFloat() : 0.0f;
			float bottomRightX = jsonObject.has("bottomRightX") ? jsonObject.get("bottomRightX").getAsFloat() : 0.0f;
			float bottomRightY = jsonObject.has("bottomRightY") ? jsonObject.get("bottomRightY").getAsFloat() : 0.0f;
			float topLeftDefX = jsonObject.has("topLeftDefX") ? jsonObject.get("topLeftDefX").getAsFloat() : 0.0f;
			float topLeftDefY = jsonObject.has("topLeftDefY") ? jsonObject.get("topLeftDefY").getAsFloat() : 0.0f;
			float bottomRightDefX = jsonObject.has("bottomRightDefX") ? jsonObject.get("bottomRightDefX").getAsFloat() : 0.0f;
			float bottomRightDefY = jsonObject.has("bottomRightDefY") ? jsonObject.get("bottomRightDefY").getAsFloat() : 0.0f;
			// With && a missing key gives false. For a string value, getAsBoolean returns true
			// only for "true" in any letter case, so a number such as 1 reads as false.
			boolean isDefault = jsonObject.has("mIsDefault") && jsonObject.get("mIsDefault").getAsBoolean();
			boolean isMainWidth = jsonObject.has("mainWidth") && jsonObject.get("mainWidth").getAsBoolean();
			float wParam = jsonObject.has("wParam") ? jsonObject.get("wParam").getAsFloat() : 0.0f;
			float hParam = jsonObject.has("hParam") ? jsonObject.get("hParam").getAsFloat() : 0.0f;
			float w = jsonObject.has("w") ? jsonObject.get("w").getAsFloat() : 0.0f;
			float h = jsonObject.has("h") ? jsonObject.get("h").getAsFloat() : 0.0f;
			float offsetX = jsonObject.has("offsetX") ? jsonObject.get("offsetX").getAsFloat() : 0.0f;
			float offsetY = jsonObject.has("offsetY") ? jsonObject.get("offsetY").getAsFloat() : 0.0f;

			// The public no-argument constructor builds a blank state, which setStateValues then
			// overwrites field by field.
			ZoomState zoomState = new ZoomState();
			// Arguments follow the setValues order, which puts the two booleans last, after
			// offsetY, even though the JSON lists them before wParam; if either order is changed,
			// the other call must be checked too.
			setStateValues(zoomState, zoom, panX, panY, topLeftX, topLeftY, bottomRightX, bottomRightY, topLeftDefX, topLeftDefY,
					bottomRightDefX, bottomRightDefY, wParam, hParam, w, h, offsetX, offsetY, isDefault, isMainWidth);
			return zoomState;
		}
	}

	static boolean isDefault(ZoomState state) {
		return state.mIsDefault;
	}

	static boolean isMainWidth(ZoomState state) {
		return state.mainWidth;
	}

	static float getWParam(ZoomState state) {
		return state.wParam;
	}

	static float getHParam(ZoomState state) {
		return state.hParam;
	}

	static float getW(ZoomState state) {
		return state.w;
	}

	static float getH(ZoomState state) {
		return state.h;
	}

	static float getOffsetX(ZoomState state) {
		return state.offsetX;
	}

	static float getOffsetY(ZoomState state) {
		return state.offsetY;
	}

	/**
	 * Lets the DeSerializer and other classes in the package fill a state even though setValues is
	 * private; it does nothing beyond that call.
	 */
	static void setStateValues(ZoomState zoomState, float zoom, float panX, float panY,
							   float topLeftX, float topLeftY, float bottomRightX, float bottomRightY,
							   float topLeftDefX, float topLeftDefY, float bottomRightDefX,
							   float bottomRightDefY, float wParam, float hParam, float w, float h, float offsetX,
							   float offsetY, boolean isDefault, boolean isMainWidth) {
		zoomState.setValues(zoom, panX, panY, topLeftX, topLeftY, bottomRightX, bottomRightY, topLeftDefX, topLeftDefY,
				bottomRightDefX, bottomRightDefY, wParam, hParam, w, h, offsetX, offsetY, isDefault, isMainWidth);
	}

    static float getZoom(ZoomState state) {
		return state.mZoom;
	}
    
    static float getPanX(ZoomState state) {
		return state.mPanX;
	}
    
    static float getPanY(ZoomState state) {
		return state.mPanY;
	}
    
    public ZoomState() {
    }
    
    /**
     * Assigns all 19 fields from the arguments with no checks or clamping, so NaN, a negative zoom
     * or corners in the wrong order are kept as given.
     */
    private void setValues(float zoom, float panX, float panY,
    		float topLeftX, float topLeftY, float bottomRightX, float bottomRightY,
    		float topLeftDefX, float topLeftDefY, float bottomRightDefX, float bottomRightDefY,
    		float wParam, float hParam, float w, float h, float offsetX, float offsetY,
    		boolean isDefault, boolean isMainWidth) {
        this.mZoom = zoom;
        this.mPanX = panX;
        this.mPanY = panY;
        this.topLeftX = topLeftX;
        this.topLeftY = topLeftY;
        this.bottomRightX = bottomRightX;
        this.bottomRightY = bottomRightY;
        this.topLeftDefX = topLeftDefX;
        this.topLeftDefY = topLeftDefY;
        this.bottomRightDefX = bottomRightDefX;
        this.bottomRightDefY = bottomRightDefY;
        this.mIsDefault = isDefault;
        this.mainWidth = isMainWidth;
        this.wParam = wParam;
        this.hParam = hParam;
        this.w = w;
        this.h = h;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /**
     * Returns a separate state with all 19 values equal to this one's. The copy starts with no
     * observers, and neither object is marked changed.
     */
    public ZoomState copy() {
        ZoomState copy = new ZoomState();
        copy.setValues(mZoom, mPanX, mPanY, topLeftX, topLeftY, bottomRightX, bottomRightY, topLeftDefX, topLeftDefY,
                bottomRightDefX, bottomRightDefY, wParam, hParam, w, h, offsetX, offsetY, mIsDefault, mainWidth);
        return copy;
    }

}
