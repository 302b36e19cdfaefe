/*
 * Models a downloadable content pack (id, sku, an optional URL kept in description, content type,
 * and category and locale lists) as a ContentItem. The pack travels as Gson JSON through the
 * nested DeSerializer or as an Android Parcel. In JSON the locked flag is stored encrypted under a
 * key built from id and sku, and optional members are written only when they differ from their
 * empty or default value. The pack descriptor is parsed lazily by getContent or eagerly by reset,
 * and that parse also sets the total used by getProgress and the hidden flag returned by
 * isRestricted. Equality and hashing use only id and sku.
 */
package com.ixlevia.photostudio.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.ixlevia.photostudio.billing.utils.PackageLockCipher;
import com.ixlevia.photostudio.utils.exceptions.PackageLockedStateInvalidException;
import com.ixlevia.photostudio.utils.exceptions.PackageLockedStateNotFoundException;
import com.ixlevia.photostudio.utils.packs.PackDescriptor;
import com.ixlevia.photostudio.utils.packs.PackDescriptorParser;
import com.ixlevia.photostudio.utils.packs.PackValidity;

import logging.Logger;
import app.context.StudioLib;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PSPackage extends ContentItem<PackValidity> implements Parcelable {
    /**
     * Creation time in milliseconds, separate from the date string set from JSON; neither JSON nor
     * the Parcel carries it.
     */
    private long timestamp;

    @Override
    public void setDate(long timestamp) {
        this.timestamp = timestamp;
    }

    private int progress;

    @Override
    public void setProgress(int progress) {
        this.progress = progress;
    }

    private int total;

    @Override
    public void setState(int total) {
        // setState stores the total that getProgress divides by, not the progress itself.
        this.total = total;
    }

    private boolean locked3;

    @Override
    public void setDownloading(boolean locked3) {
        this.locked3 = locked3;
    }

    private String date;
    // Информация о пакете
    private PackDescriptor packInfo;
    /**
     * Set from the descriptor's simple flag through setUnused and read by isRestricted; carried in
     * the Parcel but not in JSON.
     */
    private boolean hidden;

    // Установка флагов пакета
    @Override
    public void setUnused(boolean hidden) {
        this.hidden = hidden;
    }

    public static class DeSerializer implements JsonDeserializer<PSPackage>, JsonSerializer<PSPackage> {
        @Override
        public PSPackage deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            JsonObject jsonObject = json.getAsJsonObject();
            int packId = jsonObject.get("id").getAsInt();
            // "id" and "sku" are required; every other member is optional.
            String sku = jsonObject.get("sku").getAsString();
            String description = jsonObject.has("url") ? jsonObject.get("url").getAsString() : "";
            // An absent or empty url falls back to the sku, so description is only empty when the
            // sku is.
            if (description.isEmpty()) {
                description = sku;
            }
            PSPackage pack = new PSPackage(packId, description, sku, 0);

            if (jsonObject.has("date")) {
                pack.setDate(jsonObject.get("date").getAsString());
            }

            if (jsonObject.has("name")) {
                pack.setTitle(jsonObject.get("name").getAsString());
            }

            if (jsonObject.has("locked")) {
                String r = jsonObject.get("locked").getAsString();

                // An empty value is logged as an invalid state, and the locked flag is left as
                // constructed.
                if (r.isEmpty()) {
                    Logger.error(new PackageLockedStateInvalidException("empty field"), "empty(%s %s)", packId, sku);
                    StudioLib.logEventPairs("LockedIssues_V2", new String[]{"state", "failed", "reason", "field empty"});
                } else {
                    // the locked state is stored encrypted, keyed by pack id and sku
                    String key = String.format(Locale.US, "%s_%s_locked", packId, sku);
                    r = PackageLockCipher.decrypt(key, r);

                    // An empty decryption result leaves the flag unchanged; any other text except
                    // "unlocked" marks the pack locked.
                    if (!r.isEmpty()) {
                        pack.setLocked(!r.equals("unlocked"));
                    }
                }
            } else {
                // A missing field is logged as not found, and the pack keeps its constructed lock
                // state.
                StudioLib.logEventPairs("LockedIssues_V2", new String[]{"state", "failed", "reason", "field not set"});
                Logger.error(new PackageLockedStateNotFoundException(""), "id %s, sku %s", packId, sku);
            }

            boolean installed = jsonObject.has("installed") && jsonObject.get("installed").getAsBoolean();
            pack.setInstalled(installed);

            if (jsonObject.has("startId")) {
                pack.setStartId(jsonObject.get("startId").getAsInt());
            }

            if (jsonObject.has("endId")) {
                pack.setEndId(jsonObject.get("endId").getAsInt());
            }

            if (jsonObject.has("contentType")) {
                pack.setContentType(jsonObject.get("contentType").getAsInt());
            }

            if (jsonObject.has("categoryIdList")) {
                List<Integer> categoryIdList = context.deserialize(jsonObject.get("categoryIdList"),
                        new TypeToken<List<Integer>>() {}.getType());
                pack.setCategoryIdList(categoryIdList);
            }

            // Only the member's presence matters; its value is not read, and serialize writes it
            // only when true.
            if (jsonObject.has("isColored")) {
                pack.setColored(true);
            }

            if (jsonObject.has("isReplaceColor")) {
                pack.setReplaceColor(true);
            }

            if (jsonObject.has("stickerLocales")) {
                List<String> l = context.deserialize(jsonObject.get("stickerLocales"), new TypeToken<List<String>>() {}.getType());
                pack.setStickerLocales(l);
            }

            if (jsonObject.has("videoId")) {
                pack.setVideoId(jsonObject.get("videoId").getAsString());
            }

            if (jsonObject.has("previewBgColor")) {
                pack.setPreviewBgColor(jsonObject.get("previewBgColor").getAsInt());
            }

            return pack;
        }

        @Override
        public JsonElement serialize(PSPackage src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject jsonPSPackage = new JsonObject();
            jsonPSPackage.addProperty("id", src.packId);
            // Skipped when empty, so reading falls back to the sku.
            if (src.description != null && !src.description.isEmpty()) {
                jsonPSPackage.addProperty("url", src.description);
            }
            jsonPSPackage.addProperty("sku", src.sku);
            jsonPSPackage.addProperty("name", src.getTitle());
            String key = String.format(Locale.US, "%s_%s_locked", src.packId, src.sku);
            // Always written, encrypted under the same id and sku key that deserialize uses.
            jsonPSPackage.addProperty("locked", PackageLockCipher.encrypt(key, src.locked ? "locked" : "unlocked"));
            if (src.isInstalled()) {
                jsonPSPackage.addProperty("installed", true);
            }
            // Non-positive ids are left out, so reading keeps the object's constructed value.
            if (src.startId > 0) {
                jsonPSPackage.addProperty("startId", src.startId);
            }
            if (src.endId > 0) {
                jsonPSPackage.addProperty("endId", src.endId);
            }
            // Content type 14 is not written; reading then keeps whatever contentType the new
            // object already has.
            if (src.contentType != 14) {
                jsonPSPackage.addProperty("contentType", src.contentType);
            }
            // Both lists must be non-null here; empty lists are omitted.
            if (!src.categoryIdList.isEmpty()) {
                JsonElement jsonArray = context.serialize(src.categoryIdList);
                jsonPSPackage.add("categoryIdList", jsonArray);
            }

            if (src.colored) {
                jsonPSPackage.addProperty("isColored", true);
            }

            if (src.replaceColor) {
                jsonPSPackage.addProperty("isReplaceColor", true);
            }

            if (!src.stickerLocales.isEmpty()) {
                JsonElement jsonArray = context.serialize(src.stickerLocales);
                jsonPSPackage.add("stickerLocales", jsonArray);
            }

            if (src.videoId != null && !src.videoId.isEmpty()) {
                jsonPSPackage.addProperty("videoId", src.videoId);
            }

            if (src.previewBgColor != 0) {
                jsonPSPackage.addProperty("previewBgColor", src.previewBgColor);
            }

            return jsonPSPackage;
        }
    }

    /**
     * Устанавливает дату
     *
     * @param date
     *            date
     */
    public void setDate(String date) {
        // Stores the JSON date string only; getDate still returns the millisecond timestamp.
        this.date = date;
    }

    private boolean selected;

    /**
     * Sets the selected incoming parameter
     *
     * @param selected
     *            true - selected
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public PSPackage(int packId, String description, String sku, int total) {
        this.packId = packId;
        this.description = description;
        this.sku = sku;
        this.total = total;
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Package-private constructor that leaves sku empty rather than null, because equals and
     * hashCode call methods on it.
     */
    PSPackage() {
        this.description = "";
        this.sku = "";
    }

    @Override
    public int getProgress() {
        if (getTotal() == 0) {
            return 0;
        }
        // For example, a state of 45 against a total of 180 gives 4500 / 180 = 25; a total of 0
        // returns 0 without dividing.
        return getState() * 100 / getTotal();
    }

    public int getTotal() {
        return total;
    }

    @Override
    public void reset() {
        // Parses the descriptor again, replacing any cached one, and refreshes the total and the
        // hidden flag from it.
        packInfo = new PackDescriptorParser().parseDescriptor(this);
        setState(packInfo.size);
        setUnused(packInfo.simple);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof PSPackage) {
            PSPackage other = (PSPackage) o;
            // Two packs with the same id and sku are equal regardless of title, lock or install
            // state; sku must be non-null.
            return (getPackId() == other.getPackId() && getSku().equals(other.getSku()));
        }

        return false;
    }

    @Override
    public long getDate() {
        return timestamp;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal packs hash alike.
        return getPackId() * 31 + getSku().hashCode();
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public int getState() {
        return progress;
    }

    @Override
    public boolean isDownloading() {
        return locked3;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean isRestricted() {
        return hidden;
    }

    @Override
    public PackValidity getContent() {
        // The first call parses and caches the descriptor; later calls return the cache without
        // touching the total or the hidden flag.
        if (packInfo == null) {
            packInfo = new PackDescriptorParser().parseDescriptor(this);
            setState(packInfo.size);
            setUnused(packInfo.simple);
        }
        return packInfo;
    }

    /**
     * Field order must match writeToParcel exactly. Timestamp, progress, total, date,
     * categoryIdList and packInfo are not read, so they keep their initial values.
     */
    public PSPackage(Parcel source) {
        this.packId = source.readInt();
        this.sku = source.readString();
        this.description = source.readString();
        this.startId = source.readInt();
        this.endId = source.readInt();
        this.contentType = source.readInt();
        this.installed = source.readByte() == 1;
        this.hidden = source.readByte() == 1;
        this.locked = source.readByte() == 1;
        this.videoId = source.readString();
        this.colored = source.readByte() == 1;
        this.replaceColor = source.readByte() == 1;
        // readStringList fills an existing list, so one is created first.
        this.stickerLocales = new ArrayList<>();
        source.readStringList(this.stickerLocales);
        this.previewBgColor = source.readInt();
        this.name = source.readString();
        this.title = source.readString();
    }

    public static final Parcelable.Creator<PSPackage> CREATOR = new Creator<PSPackage>() {

        @Override
        public PSPackage createFromParcel(Parcel source) {
            return new PSPackage(source);
        }

        @Override
        public PSPackage[] newArray(int size) {
            return new PSPackage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.packId);
        dest.writeString(this.sku);
        dest.writeString(this.description);
        dest.writeInt(this.startId);
        dest.writeInt(this.endId);
        dest.writeInt(this.contentType);
        dest.writeByte(this.installed ? (byte) 1 : (byte) 0);
        dest.writeByte(this.hidden ? (byte) 1 : (byte) 0);
        dest.writeByte(this.locked ? (byte) 1 : (byte) 0);
        dest.writeString(this.videoId);
        dest.writeByte(this.colored ? (byte) 1 : (byte) 0);
        dest.writeByte(this.replaceColor ? (byte) 1 : (byte) 0);
        dest.writeStringList(this.stickerLocales);
        dest.writeInt(this.previewBgColor);
        dest.writeString(this.name);
        dest.writeString(this.title);
    }
}
