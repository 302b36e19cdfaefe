/*
 * Models a music track as a ContentItem whose inherited description field doubles as the track's
 * file path. The track moves between components as Gson JSON through the nested DeSerializer, or
 * as an Android Parcel. Deserialization rebuilds the path and sku from the JSON's name and id, so
 * the JSON itself carries only id, name and an installed flag. Download state lives in private
 * fields: setProgress and getState share progress, setState and getTotal share total, and
 * getProgress turns the two into a percentage. Neither JSON nor the Parcel carries timestamp,
 * progress, total or the locked2 flag, so a rebuilt track starts with fresh values.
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
import com.ixlevia.photostudio.utils.packs.PackValidity;

import java.lang.reflect.Type;

public class MusicPackage extends ContentItem<PackValidity> implements Parcelable {
    /**
     * Creation time in milliseconds, set by the constructor and replaceable through setDate;
     * getDate returns it.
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
        // setState stores the total, not the current progress; getProgress divides by this value.
        this.total = total;
    }

    /**
     * Flag written by setDownloading and returned by isDownloading.
     */
    private boolean locked2;

    @Override
    public void setDownloading(boolean locked2) {
        this.locked2 = locked2;
    }

    public static class DeSerializer implements JsonDeserializer<MusicPackage>, JsonSerializer<MusicPackage> {
        @Override
        public MusicPackage deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            JsonObject jsonObject = json.getAsJsonObject();
            int packId = jsonObject.get("id").getAsInt();

            // Total is 0 here, so getProgress reports 0 until setState supplies a total.
            MusicPackage pack = new MusicPackage(packId, 0);

            if (jsonObject.has("name")) {
                pack.setTitle(jsonObject.get("name").getAsString());
            }
            // Runs after setTitle so the path uses the name from JSON: a name "Rain" gives
            // "biz/tracks/Rain.mp3".
            pack.setPath("biz/tracks/" + pack.title + ".mp3");
            // An id of 7 gives the sku "track7", which getFileName returns.
            pack.sku = "track" + packId;

            // A missing "installed" member means not installed.
            boolean installed = jsonObject.has("installed") ? jsonObject.get("installed").getAsBoolean() : false;
            pack.setInstalled(installed);

            return pack;
        }

        @Override
        public JsonElement serialize(MusicPackage src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject jsonPSPackage = new JsonObject();
            jsonPSPackage.addProperty("id", src.packId);
            jsonPSPackage.addProperty("name", src.getTitle());
            // Only true is written, and reading treats an absent member as false, so the flag
            // survives a round trip.
            if (src.isInstalled()) {
                jsonPSPackage.addProperty("installed", true);
            }

            return jsonPSPackage;
        }
    }

    /**
     * Sets the path.
     *
     * @param path
     *            the path.
     */
    public void setPath(String path) {
        // The path is kept in the inherited description field, so getPath and getDescription
        // return the same value.
        this.description = path;
    }

    public String getPath() {
        return description;
    }

    /**
     * The track's file name in its folder, without the ".mp3" extension.
     */
    public String getFileName() {
        // Returns the sku, which deserialize sets to "track" followed by the id.
        return sku;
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

    public MusicPackage(int packId, int total) {
        this.packId = packId;
        this.total = total;
        this.timestamp = System.currentTimeMillis();
        // Both constructors set content type 20, so it is never read from JSON or a Parcel.
        this.contentType = 20;
    }

    @Override
    public int getProgress() {
        if (getTotal() == 0) {
            return 0;
        }
        // Integer percentage: a state of 30 against a total of 120 gives 3000 / 120 = 25. The zero
        // check above avoids dividing by zero.
        return getState() * 100 / getTotal();
    }

    public int getTotal() {
        return total;
    }

    @Override
    public void reset() {
        // nothing to reset
    }

    @Override
    public long getDate() {
        return timestamp;
    }

    @Override
    public int getState() {
        return progress;
    }

    @Override
    public boolean isDownloading() {
        return locked2;
    }

    @Override
    public String getDescription() {
        return description;
    }

    // no content descriptor
    @Override
    public PackValidity getContent() {
        return null;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other misaligns every later value.
     */
    public MusicPackage(Parcel source) {
        this.packId = source.readInt();
        this.installed = source.readByte() == 1;
        this.name = source.readString();
        this.title = source.readString();
        this.description = source.readString();
        this.sku = source.readString();
        this.contentType = 20;
    }

    public static final Parcelable.Creator<MusicPackage> CREATOR = new Creator<MusicPackage>() {

        @Override
        public MusicPackage createFromParcel(Parcel source) {
            return new MusicPackage(source);
        }

        @Override
        public MusicPackage[] newArray(int size) {
            return new MusicPackage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Timestamp, progress and total are not written, so the Parcel constructor leaves total at
        // 0 and getProgress reports 0.
        dest.writeInt(this.packId);
        dest.writeByte(this.installed ? (byte) 1 : (byte) 0);
        dest.writeString(this.name);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.sku);
    }
}
