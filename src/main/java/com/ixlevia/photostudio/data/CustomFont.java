/*
 * Describes one selectable font as a Miniature and loads its Typeface at construction, from a
 * ready Typeface, an asset or file path, or a Uri. Only the path constructors set the path that
 * getFilePath returns, so getFilePath returns null for fonts built from a Typeface or a Uri. Fonts
 * built from a Uri keep the Uri and a file name instead. Favorite state is a string flag in
 * StudioLib's remote config under "FAVORITE:" plus the id. Fonts carry no image model.
 */
package com.ixlevia.photostudio.data;

import android.graphics.Typeface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.annotation.Nullable;

import app.context.StudioLib;
import model.ImageModel;

import com.ixlevia.photostudio.utils.FileIOTools;

import java.io.File;
import java.io.FileNotFoundException;

public class CustomFont implements Miniature {
    private final int id;
    private int order;

    private String fileName = "";
    private Typeface typeface;
    private String displayName;

    private Uri uri;
    private String path;

    private boolean fromAssets;
    private int priority;
    /**
     * Holds the creation time for the Typeface constructor, which takes no timestamp; the other
     * constructors overwrite it.
     */
    private long timestamp = System.currentTimeMillis();

    public CustomFont(Typeface typeface, int id, int order) {
        this.id = id;
        this.order = order;
        this.typeface = typeface;
    }

    @Override
    public int getPack() {
        return order;
    }

    @Override
    public int getId() {
        return id;
    }

    public Typeface getTypeface() {
        // Falls back to the system default when the font was built with a null Typeface, and keeps
        // that default for later calls.
        if (typeface == null) {
            typeface = Typeface.DEFAULT;
        }
        return typeface;
    }

    @Nullable
    public Uri getUri() {
        return uri;
    }

    public String getDisplayName() {
        return displayName;
    }


    @Override
    @Nullable
    public String getFilePath() {
        return path;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    @Override
    public void removeFromFavorite() {
        StudioLib.getRemoteConfig().putString("FAVORITE:" + getId(), "0");
    }

    public void addToFavorite() {
        StudioLib.getRemoteConfig().putString("FAVORITE:" + getId(), "1");
    }

    public boolean isFavorite() {
        return StudioLib.getRemoteConfig().getBoolean("FAVORITE:" + getId(), "");
    }

    public String getFileName() {
        return fileName;
    }

    public boolean isFromAssets() {
        return fromAssets;
    }

    public int getPriority() {
        return priority;
    }

    public CustomFont(String path, int id, int order, boolean fromAssets) {
        this(path, id, order, fromAssets, System.currentTimeMillis());
    }


    public CustomFont(String path, int id, int order, boolean fromAssets, Long timestamp) {
        this.id = id;
        this.order = order;
        this.path = path;
        this.fromAssets = fromAssets;
        this.timestamp = timestamp;

        // Keeps the text after the last separator, so "fonts/a.ttf" yields "a.ttf"; with no
        // separator, -1 + 1 keeps the whole path.
        fileName = path.substring(path.lastIndexOf(File.separator) + 1);
        if (fromAssets) {
            try {
                typeface = Typeface.createFromAsset(StudioLib.getAppContext().getAssets(), path);
            } catch (RuntimeException exception) {
                typeface = Typeface.DEFAULT;
            }
        } else {
            typeface = Typeface.createFromFile(path);
        }
    }

    public CustomFont(int id, int order, final String fileName, Uri uri) throws FileNotFoundException {
        this(id, order, fileName, uri, System.currentTimeMillis());
    }

    public CustomFont(int id, int order, String fileName, final Uri uri, Long timestamp) throws FileNotFoundException {
        this.id = id;
        this.order = order;
        this.fileName = fileName;
        this.uri = uri;
        this.timestamp = timestamp;

        ParcelFileDescriptor fd = null;
        try {
            String scheme = uri.getScheme();
            // Only file URIs are read straight from their path, and the name in that path replaces
            // the fileName argument; any other scheme, or none, goes through the content resolver.
            if (scheme != null && scheme.equals("file")) {
                String path = uri.getPath();
                typeface = Typeface.createFromFile(path);
                this.fileName = FileIOTools.extractFileName(path);
            } else {
                // openFileDescriptor throws FileNotFoundException when the Uri cannot be opened,
                // which this constructor declares; the finally block closes the descriptor once
                // the Typeface is built.
                fd = StudioLib.getAppContext().getContentResolver().openFileDescriptor(uri, "r");
                NoOpUtils.noOp();
                typeface = TypefaceBuilderFactory.newTypefaceBuilder(fd.getFileDescriptor()).build();
            }
        } finally {
            FileIOTools.close(fd);
        }
    }

    @Override
    @Nullable
    public ImageModel getModel() {
        return null;
    }
}
