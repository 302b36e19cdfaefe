/*
 * Loads a saved list of editing operations from an app asset into an OperationsManager.Pair by
 * parsing the asset's text as JSON. The Gson used for parsing has custom adapters for operations,
 * enums, mask and text-path cookies, URIs and text styles. The save and snapshot calls pass
 * straight to SessionStorage. This session keeps no state of its own, so clearing does nothing and
 * it reports no session name.
 */
package com.ixlevia.photostudio.utils.session;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixlevia.photostudio.data.Operation;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.data.cookies.MaskAlgorithmCookie;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.photostudio.utils.GenericEnumAdapter;
import com.ixlevia.photostudio.utils.OperationsManager;
import com.ixlevia.photostudio.utils.TextEditorMagicTemplate;
import com.ixlevia.photostudio.utils.UriDeSerializer;
import com.ixlevia.photostudio.visual.components.TextPathDetails;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import app.context.StudioLib;

public class AssetOperationsSession implements OperationsSession {
    /**
     * Builds a fresh Gson on each call. readOperationsPair passes true, so the TextCookie style
     * adapter is registered too. The two enum adapters receive a JSON field name plus NONE or
     * COLOR as their default value.
     */
    private Gson createGson(boolean withTextCookieDeserializer) {
        GsonBuilder builder = new GsonBuilder();
        // By default Gson throws when asked to write NaN or Infinity floats; this setting lets
        // them be written.
        builder.serializeSpecialFloatingPointValues();
        builder.registerTypeAdapter(Operation.class, new Operation.DeSerializer());
        builder.registerTypeAdapter(DrawFigureBgHelper.ShapeType.class,
                new GenericEnumAdapter<>(DrawFigureBgHelper.ShapeType.class, "stName", DrawFigureBgHelper.ShapeType.NONE));
        builder.registerTypeAdapter(DrawFigureBgHelper.DrawType.class,
                new GenericEnumAdapter<>(DrawFigureBgHelper.DrawType.class, "dtName", DrawFigureBgHelper.DrawType.COLOR));
        builder.registerTypeAdapter(MaskAlgorithmCookie.class, new MaskAlgorithmCookie.DeSerializer());
        builder.registerTypeAdapter(TextPathDetails.TextPathCookie.class, new TextPathDetails.TextPathDeSerializer());
        builder.registerTypeAdapter(Uri.class, new UriDeSerializer());
        builder.registerTypeAdapter(TextEditorMagicTemplate.MultiColorType.class, new TextEditorMagicTemplate.MultiColorTypeAdapter<>());
        if (withTextCookieDeserializer) {
            builder.registerTypeAdapter(TextCookie.class, new TextCookie.StyleSerializer());
        }
        return builder.create();
    }

    @Override
    public SessionScope getSnapshot() {
        SessionStorage.readSnapshot(this);
        return null;
    }

    @Override
    public void saveOperations(List<Operation> operations) {
        SessionStorage.writeOperations(this, operations);
    }

    @Override
    public OperationsManager.Pair loadOperations(@NonNull String basePath) {
        OperationsManager.Pair pair;
        try {
            pair = readOperationsPair(StudioLib.getAppContext().getAssets().open(basePath));
        } catch (Exception e) {
            timber.log.Timber.e(e, "::::E: %s", basePath);
            pair = OperationsManager.Pair.create(new Operation(-1), "");
        }
        return pair;
    }

    /**
     * Reads the whole stream into one string and hands it to Gson. Line separators are dropped
     * while concatenating, which JSON whitespace rules tolerate. Exceptions propagate to
     * loadOperations, which substitutes the fallback pair.
     */
    private OperationsManager.Pair readOperationsPair(InputStream inputStream) throws Exception {
        Gson gson = createGson(true);
        BufferedReader reader = null;
        InputStreamReader inputStreamReader = null;
        OperationsManager.Pair pair;
        try {
            inputStreamReader = new InputStreamReader(inputStream);
            reader = new BufferedReader(inputStreamReader);

            String line;
            StringBuilder stringBuilder = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }

            String content = stringBuilder.toString();
            // Skip anything before the first JSON object
            pair = gson.fromJson(content.substring(content.indexOf("{")), OperationsManager.Pair.class);
        } finally {
            // Closing the BufferedReader also closes the InputStreamReader and the asset stream it
            // wraps.
            FileIOTools.close(reader);
            FileIOTools.close(inputStreamReader);
        }
        return pair;
    }

    @Override
    public void clear() {
    }

    @Override
    public String getSessionName() {
        return null;
    }

}
