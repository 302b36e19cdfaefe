/*
 * Keeps an in-memory catalog of gradient textures keyed by integer id: built-in ones made from
 * GradientEnum constants and custom ones stored in a gradient database. getInstance only builds
 * the empty tables and id ranges; initialize must run before lookups return anything, and it
 * registers the enum gradients, then the fixed groups, then the custom rows read from the
 * database. Built-in ids lie in 100001100..100001299 and custom ids in 101000000..102000000, and
 * getTexture picks a table by the id alone. idRanges groups built-in ids into types 0, 1, 2 and 4,
 * and type 1000 means custom. Creating, updating and deleting a custom gradient change the custom
 * table and the database together.
 */
package com.ixlevia.photostudio.utils;

import android.content.Context;
import android.content.SharedPreferences;

import app.context.StudioLib;
import app.imagecache.DefaultImageCache;
import com.ixlevia.posters.R;

import com.ixlevia.photostudio.backgroundbuilder.GradientEnum;
import com.ixlevia.photostudio.data.GradientTexture;
import com.ixlevia.photostudio.data.Miniature;
import com.ixlevia.photostudio.db.gradient.GradientDatabase;

import gradient.ColorPosition;
import gradient.Gradient;
import gradient2.GradientEntity;

import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class GradientManager {

    /**
     * Created lazily by getInstance and reused afterwards.
     */
    private static GradientManager instance;

    /**
     * Next id for an enum-derived texture; it starts at the bottom of the type 0 range and
     * initialize increments it once per registered constant.
     */
    private int nextGradientId = 100001100;

    private GradientDatabase database;

    /**
     * For an id already present, both add methods keep the first texture, so the order of
     * registration decides which texture wins.
     */
    protected Hashtable<Integer, GradientTexture> builtInTextures, customTextures;
    // type -> inclusive id range of its built-in gradients; type 1000 holds the custom ones
    private Hashtable<Integer, int[]> idRanges;

    /**
     * Needs StudioLib's application context to open the database. The texture tables stay empty
     * until initialize runs.
     */
    protected GradientManager() {
        database = GradientDatabase.getOrCreateDatabase(StudioLib.getAppContext());

        idRanges = new Hashtable<>();
        // Type 0 covers 50 ids, 100001100..100001149, which are filled by the enum loop in
        // initialize.
        idRanges.put(0, new int[] { 100001100, 100001149 });
        // Type 4 covers exactly the ids registered by loadGroupFour.
        idRanges.put(4, new int[]{100001214, 100001230});
        // Type 1 covers exactly the 22 ids registered by loadGroupOne.
        idRanges.put(1, new int[] { 100001150, 100001171 });
        // Type 2 covers exactly the 22 ids registered by loadGroupTwo.
        idRanges.put(2, new int[] { 100001172, 100001193 });
        builtInTextures = new Hashtable<>();
        customTextures = new Hashtable<>();
    }

    /**
     * Registers g62 through g104 in steps of two under consecutive type 1 ids.
     */
    private void loadGroupOne (){
        addBuiltInTexture(new GradientTexture(100001150, GradientEnum.g62));
        addBuiltInTexture(new GradientTexture(100001151, GradientEnum.g64));
        addBuiltInTexture(new GradientTexture(100001152, GradientEnum.g66));
        addBuiltInTexture(new GradientTexture(100001153, GradientEnum.g68));
        addBuiltInTexture(new GradientTexture(100001154, GradientEnum.g70));
        addBuiltInTexture(new GradientTexture(100001155, GradientEnum.g72));
        addBuiltInTexture(new GradientTexture(100001156, GradientEnum.g74));
        addBuiltInTexture(new GradientTexture(100001157, GradientEnum.g76));
        addBuiltInTexture(new GradientTexture(100001158, GradientEnum.g78));
        addBuiltInTexture(new GradientTexture(100001159, GradientEnum.g80));
        addBuiltInTexture(new GradientTexture(100001160, GradientEnum.g82));
        addBuiltInTexture(new GradientTexture(100001161, GradientEnum.g84));
        addBuiltInTexture(new GradientTexture(100001162, GradientEnum.g86));
        addBuiltInTexture(new GradientTexture(100001163, GradientEnum.g88));
        addBuiltInTexture(new GradientTexture(100001164, GradientEnum.g90));
        addBuiltInTexture(new GradientTexture(100001165, GradientEnum.g92));
        addBuiltInTexture(new GradientTexture(100001166, GradientEnum.g94));
        addBuiltInTexture(new GradientTexture(100001167, GradientEnum.g96));
        addBuiltInTexture(new GradientTexture(100001168, GradientEnum.g98));
        addBuiltInTexture(new GradientTexture(100001169, GradientEnum.g100));
        addBuiltInTexture(new GradientTexture(100001170, GradientEnum.g102));
        addBuiltInTexture(new GradientTexture(100001171, GradientEnum.g104));
    }

    /**
     * Registers g61 through g103 in steps of two under consecutive type 2 ids.
     */
    private void loadGroupTwo (){
        addBuiltInTexture(new GradientTexture(100001172, GradientEnum.g61));
        addBuiltInTexture(new GradientTexture(100001173, GradientEnum.g63));
        addBuiltInTexture(new GradientTexture(100001174, GradientEnum.g65));
        addBuiltInTexture(new GradientTexture(100001175, GradientEnum.g67));
        addBuiltInTexture(new GradientTexture(100001176, GradientEnum.g69));
        addBuiltInTexture(new GradientTexture(100001177, GradientEnum.g71));
        addBuiltInTexture(new GradientTexture(100001178, GradientEnum.g73));
        addBuiltInTexture(new GradientTexture(100001179, GradientEnum.g75));
        addBuiltInTexture(new GradientTexture(100001180, GradientEnum.g77));
        addBuiltInTexture(new GradientTexture(100001181, GradientEnum.g79));
        addBuiltInTexture(new GradientTexture(100001182, GradientEnum.g81));
        addBuiltInTexture(new GradientTexture(100001183, GradientEnum.g83));
        addBuiltInTexture(new GradientTexture(100001184, GradientEnum.g85));
        addBuiltInTexture(new GradientTexture(100001185, GradientEnum.g87));
        addBuiltInTexture(new GradientTexture(100001186, GradientEnum.g89));
        addBuiltInTexture(new GradientTexture(100001187, GradientEnum.g91));
        addBuiltInTexture(new GradientTexture(100001188, GradientEnum.g93));
        addBuiltInTexture(new GradientTexture(100001189, GradientEnum.g95));
        addBuiltInTexture(new GradientTexture(100001190, GradientEnum.g97));
        addBuiltInTexture(new GradientTexture(100001191, GradientEnum.g99));
        addBuiltInTexture(new GradientTexture(100001192, GradientEnum.g101));
        addBuiltInTexture(new GradientTexture(100001193, GradientEnum.g103));
    }

    /**
     * Ids 100001194..100001213 fall in no idRanges entry, so getGradientsByType never lists them,
     * while getTexture still returns them by id.
     */
    private void loadGroupThree (){
        addBuiltInTexture(new GradientTexture(100001194, GradientEnum.g105));
        addBuiltInTexture(new GradientTexture(100001195, GradientEnum.g106));
        addBuiltInTexture(new GradientTexture(100001196, GradientEnum.g107));
        addBuiltInTexture(new GradientTexture(100001197, GradientEnum.g108));
        addBuiltInTexture(new GradientTexture(100001198, GradientEnum.g109));

        addBuiltInTexture(new GradientTexture(100001199, GradientEnum.g110));
        addBuiltInTexture(new GradientTexture(100001200, GradientEnum.g111));
        addBuiltInTexture(new GradientTexture(100001201, GradientEnum.g112));
        addBuiltInTexture(new GradientTexture(100001202, GradientEnum.g113));
        addBuiltInTexture(new GradientTexture(100001203, GradientEnum.g114));

        addBuiltInTexture(new GradientTexture(100001204, GradientEnum.g115));
        addBuiltInTexture(new GradientTexture(100001205, GradientEnum.g116));
        addBuiltInTexture(new GradientTexture(100001206, GradientEnum.g117));
        addBuiltInTexture(new GradientTexture(100001207, GradientEnum.g118));
        addBuiltInTexture(new GradientTexture(100001208, GradientEnum.g119));

        addBuiltInTexture(new GradientTexture(100001209, GradientEnum.g120));
        addBuiltInTexture(new GradientTexture(100001210, GradientEnum.g121));
        addBuiltInTexture(new GradientTexture(100001211, GradientEnum.g122));
        addBuiltInTexture(new GradientTexture(100001212, GradientEnum.g123));
        addBuiltInTexture(new GradientTexture(100001213, GradientEnum.g124));
    }

    /**
     * Registers g130..g146 under the type 4 ids 100001214..100001230.
     */
    private void loadGroupFour (){
        addBuiltInTexture(new GradientTexture(100001214, GradientEnum.g130));
        addBuiltInTexture(new GradientTexture(100001215, GradientEnum.g131));
        addBuiltInTexture(new GradientTexture(100001216, GradientEnum.g132));
        addBuiltInTexture(new GradientTexture(100001217, GradientEnum.g133));
        addBuiltInTexture(new GradientTexture(100001218, GradientEnum.g134));
        addBuiltInTexture(new GradientTexture(100001219, GradientEnum.g135));
        addBuiltInTexture(new GradientTexture(100001220, GradientEnum.g136));
        addBuiltInTexture(new GradientTexture(100001221, GradientEnum.g137));
        addBuiltInTexture(new GradientTexture(100001222, GradientEnum.g138));
        addBuiltInTexture(new GradientTexture(100001223, GradientEnum.g139));
        addBuiltInTexture(new GradientTexture(100001224, GradientEnum.g140));
        addBuiltInTexture(new GradientTexture(100001225, GradientEnum.g141));
        addBuiltInTexture(new GradientTexture(100001226, GradientEnum.g142));
        addBuiltInTexture(new GradientTexture(100001227, GradientEnum.g143));
        addBuiltInTexture(new GradientTexture(100001228, GradientEnum.g144));
        addBuiltInTexture(new GradientTexture(100001229, GradientEnum.g145));
        addBuiltInTexture(new GradientTexture(100001230, GradientEnum.g146));
    }

    /**
     * Returns a manager whose tables are empty until initialize has been called on it.
     */
    public static GradientManager getInstance() {
        if (instance == null) {
            instance = new GradientManager();
        }
        return instance;
    }

    /**
     * Maps a type to a title drawable; types 0 and 4 and any unknown type give 0.
     */
    public static int getTypeNameResId(int extType) {
        if (extType == 1) {
            return R.drawable.extendedGradientsTitle;
        } else if (extType == 2) {
            return R.drawable.genuineGradientsTitle;
        } else if (extType == 1000) {
            return R.drawable.customGradientsTitle;
        } else
            return 0;
    }

    /**
     * Accepts the whole built-in band up to 100001299, which is wider than the highest registered
     * id 100001230.
     */
    public static boolean isGradientId(int id) {
        return (id >= 100001100 && id <= 100001299) || isCustomId(id);
    }
    /**
     * Both bounds are inclusive.
     */
    public static boolean isCustomId(int id) {
        return id >= 101000000 && id <= 102000000;
    }

    protected void addBuiltInTexture(GradientTexture texture) {
        if (!builtInTextures.containsKey(texture.getId()))
            builtInTextures.put(texture.getId(), texture);
    }

    protected void addCustomTexture(GradientTexture texture) {
        if (!customTextures.containsKey(texture.getId()))
            customTextures.put(texture.getId(), texture);
    }

    /**
     * Stores the gradient as a database row, takes the returned row id as the gradient's id (cast
     * to int) and registers it as a type 1000 texture. The flag is written only after the insert,
     * so if the insert throws, the next call uses the fixed first id again.
     */
    public int createCustomGradient(double angle, ColorPosition[] gradientColors, int horizontalDivider, int verticalDivider, int tileMode) {
        SharedPreferences sharedPreferences = StudioLib.getAppContext().getSharedPreferences("CUSTOM_GRADIENTS", Context.MODE_PRIVATE);
        boolean autogenerateId = sharedPreferences.getBoolean("Gradients_autogenerate_id", false);

        // the first custom gradient gets the lowest custom id, later ones are generated by the database
        Long id = autogenerateId ? null : 101000000L;
        // The id stays -1 until the database returns the row id.
        Gradient gradient = new Gradient(-1, angle, gradientColors, horizontalDivider, verticalDivider, tileMode);
        GradientEntity entity = new GradientEntity(id, (int) angle, gradient.toJson(), horizontalDivider, verticalDivider, tileMode);
        long gradientId = database.gradientDao().insert(entity);
        gradient.setId((int) gradientId);
        GradientTexture texture = new GradientTexture(gradient.getId(), gradient, 1000);
        addCustomTexture(texture);
        // Only the first successful creation writes the flag; every later call leaves id
        // generation to the database.
        if (!autogenerateId) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("Gradients_autogenerate_id", true);
            editor.apply();
        }
        return gradient.getId();
    }

    /**
     * id must already be in customTextures; otherwise texture is null and setGradient fails.
     */
    public void updateCustomGradient(int id, double angle, ColorPosition[] gradientColors, int horizontalDivider, int verticalDivider, int tileMode) {
        // The id is kept, so the database row and the custom table entry are replaced in place.
        Gradient gradient = new Gradient(id, angle, gradientColors, horizontalDivider, verticalDivider, tileMode);
        GradientTexture texture = customTextures.get(id);

        texture.setGradient(gradient);

        // Runs once the texture holds the new gradient, so the miniature is redrawn from it.
        DefaultImageCache.obtain().cacheAndPersist(texture.getModel());
        // The database row is rewritten only after the in-memory texture and its cached miniature
        // have been updated.
        GradientEntity entity = new GradientEntity((long) id, (int) angle, gradient.toJson(), horizontalDivider, verticalDivider, tileMode);
        database.gradientDao().update(entity);
    }

    public Vector<Miniature> getAllGradients() {
        // Descending by id; for example 100001230 comes first and 100001100 last. The subtraction
        // cannot overflow because built-in ids differ by a few hundred at most.
        Comparator<Miniature> c = (lhs, rhs) -> rhs.getId() - lhs.getId();

        Vector<Miniature> gradients = new Vector<>();
        gradients.addAll(getRegularGradients());
        Collections.sort(gradients, c);
        return gradients;
    }

    /**
     * Counts only custom textures loaded into memory.
     */
    public int getCustomCount() {
        return customTextures.size();
    }

    /**
     * Joins type 0 and type 4; every type 4 id is higher than every type 0 id, so the joined list
     * is still ascending.
     */
    public Vector<Miniature> getRegularGradients() {
        Vector<Miniature> result = getGradientsByType(0);
        result.addAll(getGradientsByType(4));
        return result;
    }

    /**
     * For type 1000, returns all custom textures. For other types, looks up each id of the
     * inclusive range, and ids with no texture add null, which NullPredicate removes. An unknown
     * type gives an empty list. The result is sorted ascending by id.
     */
    public Vector<Miniature> getGradientsByType(int type) {
        Comparator<Miniature> c = Comparator.comparingInt(Miniature::getId);

        Vector<Miniature> gradients = new Vector<>();

        if (type == 1000) {
            gradients.addAll(customTextures.values());
        } else {
            int[] idRange = idRanges.get(type);

            if (idRange != null) {
                for (int id = idRange[0]; id <= idRange[1]; id++) {
                    gradients.add(builtInTextures.get(id));
                }
            }
        }
        gradients.removeIf(new NullPredicate());
        Collections.sort(gradients, c);
        return gradients;
    }

    /**
     * Only types 0 to 2 are checked, so ids in the type 4 range, the unranged 100001194..100001213
     * group and unknown ids all return 0. For example 100001160 gives 1, 100001220 gives 0 and
     * 101000007 gives 1000.
     */
    public int getTypeForId(int id) {
        if (id < 101000000) {
            for (int i = 0; i <= 2; i++) {
                int[] idRange = idRanges.get(i);
                if (idRange != null) {
                    if (id >= idRange[0] && id <= idRange[1])
                        return i;
                }
            }
        } else if (isCustomId(id)) {
            return 1000;
        }
        return 0;
    }

    /**
     * Types 1 and 2 are always listed; 1000 is added only once a custom texture is loaded.
     */
    public Vector<Integer> getAvailableTypes() {
        Vector<Integer> result = new Vector<>();
        result.add(1);
        result.add(2);
        if (customTextures.size() > 0)
            result.add(1000);
        return result;
    }

    public GradientTexture getTexture(int id) {
        // Every id at or above 101000000 goes to the custom table, including ids above the custom
        // range; a missing id returns null.
        return id >= 101000000 ? customTextures.get(id) : builtInTextures.get(id);
    }

    public int resolveGradientId(int id) {
        // A custom id with no loaded texture falls back to the built-in 100001230; for example
        // 101000005 maps to 100001230 if it was deleted. Built-in ids are returned unchanged even
        // when not registered.
        return isCustomId(id) && getTexture(id) == null ? 100001230 : id;
    }

    /**
     * Enum order is declaration order, so each constant declared before g51 gets a consecutive id
     * from nextGradientId. This loop runs before the groups, so on any shared id its texture is
     * the one kept.
     */
    public void initialize() {
        for (GradientEnum gradientEnum: GradientEnum.values()) {
            if (gradientEnum != null && gradientEnum.compareTo(GradientEnum.g51) < 0) {
                GradientTexture texture = new GradientTexture(nextGradientId, gradientEnum);
                addBuiltInTexture(texture);
                nextGradientId++;
            }
        }
        loadGroupOne();
        loadGroupTwo();
        loadGroupThree();
        loadGroupFour();
        loadCustomGradients();
    }

    /**
     * Each row's long id is cast to int and becomes the texture id; a null row list loads nothing,
     * and ids already loaded keep their existing texture.
     */
    protected void loadCustomGradients() {
        List<GradientEntity> dbEntities = database.gradientDao().getAll();

        if (dbEntities != null) {
            for (GradientEntity entity: dbEntities) {
                Gradient gradient = new Gradient(entity.getId().intValue(), entity.getAngle(), entity.getColors(),
                        entity.getWidthDivider(), entity.getHeightDivider(), entity.getTileMode());

                GradientTexture texture = new GradientTexture(gradient.getId(), gradient, 1000);
                addCustomTexture(texture);
            }
        }
    }

    /**
     * Returns the removed texture, or null when the id was not loaded.
     */
    protected GradientTexture removeCustomTexture(int id) {
        return customTextures.remove(id);
    }

    /**
     * The database row is deleted only when the id was loaded in memory. The entity carries the
     * texture's id and constant values for the other fields.
     */
    public void deleteCustomGradient(int id) {
        GradientTexture texture = removeCustomTexture(id);
        if (texture != null) {
            GradientEntity del = new GradientEntity((long) texture.getId(), 0, "", 1, 1, 1);
            database.gradientDao().delete(del);
        }
    }
}
