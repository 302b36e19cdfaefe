/*
 * Builds a PackDescriptor for a pack by reading its pack.xml with an XML pull parser.
 * openDescriptorStream picks a cipher for non-pro builds and generates pack.xml with writePackXml
 * when the file is missing. It returns a stream that decodes with that same cipher, so a generated
 * file reads back the way it was written. parseDescriptor picks the descriptor subclass from the
 * content type, fills it from the pack, file and type-specific tags, and logs failures instead of
 * throwing.
 */
package com.ixlevia.photostudio.utils.packs;

import android.util.Xml;

import com.ixlevia.photostudio.algorithm.NDKBridge;
import com.ixlevia.photostudio.data.ContentItem;
import com.ixlevia.photostudio.utils.AppConstants;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.photostudio.utils.FileLogger;

import app.context.StudioLib;
import logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;

public class PackDescriptorParser {

    /**
     * Пытается открыть файл pack.xml, находящийся в каталоге с текущим паком.
     *
     * Если файла нет, генерирует его.
     */
    private InputStream openDescriptorStream(ContentItem ci) throws Exception {
        // Stays null for pro builds, for font packs (type 8) and for skus starting with gif;
        // pack.xml is then read and written as plain text.
        KeyStreamCipher decryptKey = null;

        if (AppConstants.isNotProVersion && !StudioLib.getPacksStore().isPackOfType(ci.getPackId(), 8) && !ci.getSku().startsWith("gif")) {
              NDKBridge ndkBridge = new NDKBridge();
              decryptKey = new KeyStreamCipher(ndkBridge.getKey(ci.getSku()).getBytes());
            }

        String packageDirectory = StudioLib.getPacksStore().getPackDirectory(ci);
        File file = new File(packageDirectory, "pack.xml");
        // writePackXml advances this cipher's position. DecryptingInputStream resets the cipher to
        // 0 before reading, so the earlier write does not shift decoding.
        if (!file.exists())
          writePackXml(ci, decryptKey);

        if (decryptKey != null)
          return new DecryptingInputStream(new FileInputStream(file), decryptKey);
        else
          return new FileInputStream(file);
    }

    /**
     * Helper class for storing pack data while parsing.
     */
    static class PackFileEntry {
        public String name;
        public int size;
        /**
         * Stays 0 when the file tag has no id attribute.
         */
        public int id;
    }

    /**
     * Парсит файл-описание пака.
     *
     * @param contentItem запись пакета
     * @return дескриптор пакета
     */
    public PackDescriptor parseDescriptor(ContentItem contentItem) {
        PackDescriptor d;
        // Types 1, 2 and 4 get subclasses so that the effects, pip and stickers tags have fields
        // to fill; any other type uses the base class.
        int packourType = contentItem.getContentType();

        switch (packourType) {
            case 1:
                d = new EffectsPackDescriptor();
                break;

            case 2:
                d = new PipPackDescriptor();
                break;

            case 4:
                d = new StickerPackageDescriptor();
                break;

            default:
                d = new PackDescriptor();
        }

        InputStream is = null;
        try {
            is = openDescriptorStream(contentItem);
            XmlPullParser parser  = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

            parser.setInput(is, null);

            ArrayList<PackFileEntry> packFiles = new ArrayList<>();
            // Holds the entry opened by the last file start tag until its end tag adds it to
            // packFiles. A self-closing file tag produces both events.
            PackFileEntry tempSize = null;
            int eventType = parser.getEventType();

            // Distinct file ids in first-seen order. Files without an id add nothing, so this can
            // be shorter than the file list.
            ArrayList<Integer> ids = new ArrayList<>();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName is null for text and document events, but name is only used for tag
                // events below.
                String name = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (name.equalsIgnoreCase("pack")) {
                            // parseInt throws when the id or size attribute is missing, which ends
                            // parsing through the catch below. A missing simple attribute just
                            // gives false.
                            d.id = Integer.parseInt(parser.getAttributeValue(null, "id"));
                            d.size = Integer.parseInt(parser.getAttributeValue(null, "size"));
                            d.simple = Boolean.parseBoolean(parser.getAttributeValue(null, "simple"));
                        } else if (name.equalsIgnoreCase("file")) {
                            tempSize = new PackFileEntry();
                            tempSize.size = Integer.parseInt(parser.getAttributeValue(null, "size"));
                            tempSize.name = parser.getAttributeValue(null, "name");
                            String idString = parser.getAttributeValue(null, "id");
                            if (idString != null) {
                                tempSize.id = Integer.parseInt(idString);
                                if (!ids.contains(tempSize.id))
                                    ids.add(tempSize.id);
                            }
                        } else if (name.equalsIgnoreCase("effects")) {
                            EffectsPackDescriptor effects = (EffectsPackDescriptor) d;
                            effects.buildType = Integer.parseInt(parser.getAttributeValue(null, "buildType"));
                        } else if (name.equalsIgnoreCase("pip")) {
                            String atrValue = parser.getAttributeValue(null, "buildType");
                            if (atrValue != null) {
                                ((PipPackDescriptor) d).buildType = Integer.parseInt(atrValue);
                            }

                            atrValue = parser.getAttributeValue(null, "frontImageMoveAllowed");
                            if (atrValue != null) {
                                ((PipPackDescriptor) d).frontImageMoveAllowed = Boolean.parseBoolean(atrValue);
                            }

                            atrValue = parser.getAttributeValue(null, "onlySquareFormat");
                            // Unlike the other two attributes, a missing onlySquareFormat is
                            // explicitly set to false.
                            if (atrValue != null) {
                                ((PipPackDescriptor) d).onlySquareFormat = Boolean.parseBoolean(atrValue);
                            } else {
                                ((PipPackDescriptor) d).onlySquareFormat = false;
                            }
                        } else if (name.equalsIgnoreCase("stickers")) {
                            // layers sets step and multilayer sets mode; each keeps its current
                            // value when the attribute is absent.
                            String value = parser.getAttributeValue(null, "layers");
                            if (value != null) {
                                ((StickerPackageDescriptor) d).step = Integer.parseInt(value);
                            }
                            value = parser.getAttributeValue(null, "multilayer");
                            if (value != null) {
                                ((StickerPackageDescriptor) d).mode = Integer.parseInt(value);
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        if (name.equalsIgnoreCase("file")) {
                            packFiles.add(tempSize);
                        }
                        break;
                }
                eventType = parser.next();
            }

            // With no file tags, fileNames, fileSizes and fileIds all stay null, and isValid
            // returns false.
            if (!packFiles.isEmpty()) {
                d.fileNames = new String[packFiles.size()];
                d.fileSizes = new int[packFiles.size()];

                for (int i = 0; i < packFiles.size(); i++) {
                  PackFileEntry fs = packFiles.get(i);
                    d.fileNames[i] = fs.name;
                    d.fileSizes[i] = fs.size;
                }
                // fileIds is sized by the number of distinct ids rather than the file count, so
                // its indices do not line up with fileNames.
                d.fileIds = new int[ids.size()];
                for(int j = 0; j < ids.size(); j++) {
                    d.fileIds[j] = ids.get(j);
                }
            }

        } catch (Exception e) {
            // Errors are logged, and also written to the file log when that build flag is on. The
            // partly filled descriptor is still returned.
            Logger.logError(e, "::::Error in pack parser:");
            if (StudioLib.getBuildConfig().fileLoggingEnabled) {
                FileLogger.writeLog("PackageDescriptorXMLParser", e);
            }
        } finally {
            FileIOTools.close(is);
        }

        return d;
    }

    /**
     * Encodes the line's bytes, taken in the platform default charset, with encryptKey when one is
     * given, then writes them followed by CR LF. One cipher serves every line of a file, so its
     * position carries over from line to line.
     */
    static public void writeLine(String s, OutputStream os, KeyStreamCipher encryptKey) throws Exception {
        byte[] data = s.getBytes();
        if (encryptKey != null)
            encryptKey.encodeBuffer(data, 0, data.length);
        os.write(data);
        os.write('\r');
        os.write('\n');
    }

    static public void writePackXml(ContentItem contentItem, KeyStreamCipher encryptKey) throws Exception {
        String packDir = StudioLib.getPacksStore().getPackDirectory(contentItem);
        File f = new File(packDir);
        // Files are listed before pack.xml is created, so pack.xml never lists itself.
        File[] files = f.listFiles();
        // An empty or unreadable directory produces no file and returns without error.
        if (files == null || files.length <= 0)
            return;

        f = new File(packDir, "pack.xml");
        // createNewFile returns false when pack.xml already exists, and that case is raised as an
        // exception.
        if (f.createNewFile() == false)
            throw new Exception("Can't create pack.xml");

        FileOutputStream os = new FileOutputStream(f);

        Vector<String> names = new Vector<String>();
        // Sum of all listed file lengths, written as the pack's size attribute.
        long tl = 0;

        for (File file : files) {
          names.addElement(file.getName());
          tl += file.length();
        }

        // Natural String order, so B.png sorts before a.jpg because uppercase letters come first.
        Collections.sort(names, new Comparator<String>() {
            public int compare(String object1, String object2) {
                return object1.compareTo(object2);
            }
        });

        // parseDescriptor reads only id and size from this tag; the sku attribute is not read
        // back.
        writeLine("<pack sku=\"" + contentItem.getSku() + "\" size=\"" + tl + "\" id=\"" + contentItem.getPackId() + "\">", os, encryptKey);

        for (int i = 0; i < names.size(); i++) {
          String fname = names.elementAt(i);

          // Each file tag carries only a name and a size, so a generated descriptor ends up with
          // an empty fileIds array.
          writeLine("<file " + "name=\"" + fname + "\" size=\"" + new File(packDir, fname).length() + "\"" + "/>",
                    os, encryptKey);
        }

        writeLine("</pack>", os, encryptKey);
        os.close();
    }
}
