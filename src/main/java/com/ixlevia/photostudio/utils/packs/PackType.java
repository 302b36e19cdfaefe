/*
 * Maps numeric pack type ids to category names and provides eight shared PackType instances with
 * matching null-safe checks. Each instance only reports a fixed id. The is... methods compare that
 * id, so any PackType with the same id matches.
 */
package com.ixlevia.photostudio.utils.packs;

public abstract class PackType {
    /**
     * The numeric type id that the is... checks compare.
     */
    abstract public int getId();

    /*
     * Название категории упаковки
     */

    public static String getTypeName(int type) {
        // Ids with no case, such as 6, keep the empty string.
        String typeName = "";

        switch (type) {
            case 1:
                typeName = "effects";
                break;

            case 2:
                typeName = "pip_effects";
                break;

            case 3:
                typeName = "frames";
                break;

            case 4:
                typeName = "stickers";
                break;

            // Type 8 packs are skipped by PackEncryptionTask and read without a cipher by
            // PackDescriptorParser.
            case 8:
                typeName = "fonts";
                break;

            case 9:
                typeName = "big_decor";
                break;

            case 0:
                typeName = "filters";
                break;

            case 7:
                typeName = "backgrounds";
                break;

            case 15:
                typeName = "event";
                break;

            case 10:
                typeName = "brush";
                break;

            case 13:
                typeName = "whats_new";
                break;

            case 14:
                typeName = "unknown";
                break;

            case 5:
                typeName = "textures";
                break;

            case 12:
                typeName = "season";
                break;

            case 16:
                typeName = "text_styles";
                break;

            case 17:
                typeName = "art_text_styles";
                break;

            case 18:
                typeName = "art_collage_styles";
                break;

            case 21:
                typeName = "video_effects";
                break;
            case 23:
                typeName = "art_collage_pack";
                break;

            case 19:
                typeName = "frames_border";
                break;

            case 11:
                typeName = "smart_effects";
                break;
            case 22:
                typeName = "gradient";
                break;

            case 20:
                typeName = "music";
                break;

            default:
                break;
        }

        return typeName;
    }

    public static int[] getTypeIds() {
        // Returns 0 through 18 with 21 in the last slot, twenty ids in all, so 19, 20, 22 and 23,
        // though named above, are left out.
        int[] ids = new int[20];
        for (int i = 0; i < ids.length; i++)
            ids[i] = i;
        ids[19] = 21;
        return ids;
    }

    /**
     * Anonymous subclasses that only fix getId; the checks below compare them by id, not by
     * identity.
     */
    public static final PackType smartEffects = new PackType() {
        @Override
        public int getId() {
            return 11;
        }
    };

    public static final PackType effects = new PackType() {
        @Override
        public int getId() {
            return 1;
        }
    };

    public static final PackType frames = new PackType() {
        @Override
        public int getId() {
            return 3;
        }
    };

    public static final PackType pipEffects = new PackType() {
        @Override
        public int getId() {
            return 2;
        }
    };

    public static final PackType stickers = new PackType() {
        @Override
        public int getId() {
            return 4;
        }
    };

    public static final PackType brush = new PackType() {
        @Override
        public int getId() {
            return 10;
        }
    };

    /**
     * Id 21 is the value getTypeIds puts at index 19.
     */
    public static final PackType videoEffects = new PackType() {
        @Override
        public int getId() {
            return 21;
        }
    };

    public static final PackType frames_border = new PackType() {
        @Override
        public int getId() {
            return 19;
        }
    };

    /**
     * A null type gives false instead of throwing.
     */
    public static boolean isEffects(PackType type) {
        return type != null && type.getId() == 1;
    }

    public static boolean isPipEffects(PackType type) {
        return type != null && type.getId() == 2;
    }

    public static boolean isStickers(PackType type) {
        return type != null && type.getId() == 4;
    }

    public static boolean isFrames(PackType type) {
        return type != null && type.getId() == 3;
    }

    public static boolean isFramesBorder(PackType type) {
        return type != null && type.getId() == 19;
    }

    public static boolean isSmartEffects(PackType type) {
        return type != null && type.getId() == 11;
    }

    public static boolean isBrush(PackType type) {
        return type != null && type.getId() == 10;
    }
}
