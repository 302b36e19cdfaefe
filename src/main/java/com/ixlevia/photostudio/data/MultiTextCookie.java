/*
 * Groups the text layers of one edit: a list of TextCookie objects, a selected index, an optional
 * MaskAlgorithmCookie and a uuid. The object moves through Java serialization, Android Parcel,
 * Gson and org.json. The list constructors keep the caller's list, while copy builds a new list
 * through CommonUtils.mapToCookies and a new mask cookie. The Parcel constructor must read fields
 * in the same order that writeToParcel writes them. The transient history is skipped by Java
 * serialization and by Gson's default settings, and copy does not carry it over.
 */
package com.ixlevia.photostudio.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.ixlevia.photostudio.data.cookies.Copyable;
import com.ixlevia.photostudio.data.cookies.MaskAlgorithmCookie;
import com.ixlevia.photostudio.utils.CommonUtils;

import java.util.Objects;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;

public class MultiTextCookie implements Serializable, Parcelable, Copyable {

  	private static final long serialVersionUID = 1230931110877123577L;

	private String uuid;
	private final List<TextCookie> mTextCookieList;
	private int selectedIndex;
	private MaskAlgorithmCookie maskAlgorithmCookie;
	private transient Vector< MultiTextCookie > history;

	public MultiTextCookie(List<TextCookie> textCookies, int index) {
		selectedIndex = 0;
		// Stores the given list itself, so later changes to that list show through
		// getTextCookieList.
		this.mTextCookieList = textCookies;
		this.selectedIndex = index;
	}

	public MultiTextCookie(List<TextCookie> textCookies, int index, MaskAlgorithmCookie cookie) {
		selectedIndex = 0;
		this.mTextCookieList = textCookies;
		this.selectedIndex = index;
		this.maskAlgorithmCookie = cookie;

	}

	protected MultiTextCookie(Parcel in) {
		mTextCookieList = in.createTypedArrayList(TextCookie.CREATOR);
		// A null mask cookie round-trips, because writeParcelable records null and readParcelable
		// returns it.
		maskAlgorithmCookie = in.readParcelable(MaskAlgorithmCookie.class.getClassLoader());
		selectedIndex = in.readInt();
		uuid = in.readString();
	}

    public static final Creator<MultiTextCookie> CREATOR = new Creator<MultiTextCookie>() {
        @Override
        public MultiTextCookie createFromParcel(Parcel in) {
            return new MultiTextCookie(in);
        }

        @Override
        public MultiTextCookie[] newArray(int size) {
            return new MultiTextCookie[size];
        }
    };

	public List<TextCookie> getTextCookieList() {
		return mTextCookieList;
	}

	public TextCookie getSelectedCookie() {
		// Throws IndexOutOfBoundsException when the index is outside the list, which covers any
		// index on an empty list.
		return mTextCookieList.get(selectedIndex);
	}

	public MaskAlgorithmCookie getMaskAlgorithmCookie() {
		return maskAlgorithmCookie;
	}

	/**
	 * Returns true for an empty list; each cookie's text must be non-null, since isEmpty is called
	 * on it directly.
	 */
	public boolean isAllTextEmpty() {
		for (TextCookie tc : mTextCookieList) {
			if (!tc.getText().isEmpty()) {
				return false;
			}
		}
		return true;
	}

	public boolean hasAnyFlagged() {
		for (TextCookie tc : mTextCookieList) {
			if (tc.isAnimationEnabled()) {
				return true;
			}
		}
		return false;
	}

	public JSONArray toJsonArray() {
		JSONArray result = new JSONArray();
		for (TextCookie cookie : mTextCookieList) {
			result.put(cookie.toJson());
		}
		return result;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public MultiTextCookie(MultiTextCookie multiCookie) {
		selectedIndex = 0;
		mTextCookieList = new ArrayList<>();
		// The new ArrayList belongs to the copy, so adding or removing layers on it leaves the
		// source list unchanged; the uuid String is shared, since strings are immutable.
		mTextCookieList.addAll(CommonUtils.mapToCookies(multiCookie.mTextCookieList));
		selectedIndex = multiCookie.selectedIndex;
		if (multiCookie.maskAlgorithmCookie != null) {
			maskAlgorithmCookie = new MaskAlgorithmCookie(multiCookie.maskAlgorithmCookie);
		}
		uuid = multiCookie.uuid;
	}

	@Override
	public Copyable copy() {
		return new MultiTextCookie(this);
	}

	public static class Deserializer implements JsonDeserializer<MultiTextCookie> {
		@Override
		public MultiTextCookie deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
			List<TextCookie> mTextCookieList = new ArrayList<TextCookie>();
			JsonObject jsonObject = json.getAsJsonObject();
			// The "mTextCookieList" key is required: JsonObject.get returns null when the key is
			// absent, and the chained call then throws NullPointerException.
			JsonArray items = jsonObject.get("mTextCookieList").getAsJsonArray();
			
			for (JsonElement item : items) {
				TextCookie textCookie = context.deserialize(item, TextCookie.class);
				
				// when the text is missing, take it from the "a" or "b" keys
				if (TextUtils.isEmpty(textCookie.getText())) {
					JsonObject itemObject = item.getAsJsonObject();
					// "a" wins when both keys exist; an item with neither key keeps its empty
					// text.
					if (itemObject.has("a")) {
						textCookie.setText(itemObject.get("a").getAsString());
					} else
					if (itemObject.has("b")) {
						textCookie.setText(itemObject.get("b").getAsString());
					}
				}
				
				mTextCookieList.add(textCookie);
			}
			
			// A missing selectedIndex selects the first layer.
			int selectedIndex = 0;
			if (jsonObject.has("selectedIndex")) {
				selectedIndex = jsonObject.get("selectedIndex").getAsInt();
			}

			if (jsonObject.has("maskAlgorithmCookie")) {
				MaskAlgorithmCookie maskAlgorithmCookie = context.deserialize(jsonObject.get("maskAlgorithmCookie"), MaskAlgorithmCookie.class);
				// The uuid is not read from JSON, so a deserialized instance has a null uuid until
				// setUuid is called.
				return new MultiTextCookie(mTextCookieList, selectedIndex, maskAlgorithmCookie);
			} else {
				return new MultiTextCookie(mTextCookieList, selectedIndex);
			}


		}
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedList(mTextCookieList);
		dest.writeParcelable(maskAlgorithmCookie, flags);
		dest.writeInt(selectedIndex);
		dest.writeString(uuid);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		MultiTextCookie that = (MultiTextCookie) o;
		// A null mask equals only a null mask; selectedIndex and uuid play no part in equality.
		if ((maskAlgorithmCookie != null && !maskAlgorithmCookie.equals(that.maskAlgorithmCookie))
				|| (maskAlgorithmCookie == null && that.maskAlgorithmCookie != null)) return false;
		return Objects.equals(mTextCookieList, that.mTextCookieList);
	}

	@Override
	public int hashCode() {
		int result = 0;
		// Hashing only the list stays consistent with equals, since equal instances always have
		// equal lists.
		result = 31 * result + ((mTextCookieList != null) ? mTextCookieList.hashCode() : 0);
		return result;
	}
}
