/*
 * Finds storage volumes by combining the primary external storage reported by Environment with
 * lines of /proc/mounts that come from vold block devices, excluding secure, asec, obb,
 * device-mapper and tmpfs mounts. getExternalSdCardPath returns the first such mount point that
 * exists. getStorageVolumes lists the primary volume first and then each further mount once.
 * StorageVolume records each result and turns it into a localized label.
 */
package com.ixlevia.photostudio.utils;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Environment;

import com.ixlevia.posters.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class StorageUtils {
    /**
     * number is -1 for a non-removable primary volume and counts up from 1 across removable
     * volumes.
     */
    public static class StorageVolume {
        public final String path;
        public final boolean readOnly;
        public final boolean removable;
        public final int number;

        StorageVolume(String path, boolean readOnly, boolean removable, int number) {
            this.path = path;
            this.readOnly = readOnly;
            this.removable = removable;
            this.number = number;
        }

        /**
         * Builds a label such as "<sd card> 2 <read only>"; the number is left out for the first
         * card, and non-removable storage is labelled as internal memory.
         */
        public String getDescription(Resources resources) {
            StringBuilder builder = new StringBuilder();
            if (!removable) {
                builder.append(resources.getString(R.string.internal_memory));
            }
            else {
                if (number > 1) {
                    builder.append(resources.getString(R.string.sd_card)).append(" ").append(number);
                } else {
                    builder.append(resources.getString(R.string.sd_card));
                }
            }
            if (readOnly) {
                builder.append(" ").append(resources.getString(R.string.read_only));
            }
            return builder.toString();
        }

        @Override
        public String toString() {
            return "Storage info, Path = " + path + " readonly: " + readOnly + " removable: " + removable + " number: " + number;
        }
    }

    public static String getExternalSdCardPath() {
        BufferedReader bufferedReader = null;
        try {
            // Each mounts line is space-separated: device, mount point, file system type, then
            // comma-separated options.
            bufferedReader = new BufferedReader(new FileReader("/proc/mounts"));

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Quick filter: lines containing neither "vfat" nor "/mnt" cannot be a card mount.
                if (!line.contains("vfat") && !line.contains("/mnt")) {
                    continue;
                }

                StringTokenizer tokens = new StringTokenizer(line, " ");
                // device
                tokens.nextToken();
                // mount point
                String mountPoint = tokens.nextToken();

                // The mount point must also exist on disk. An unreadable file or a line with too
                // few tokens throws, which ends the scan and gives null.
                if (line.contains("/dev/block/vold") &&
                        !line.contains("/mnt/secure") &&
                        !line.contains("/mnt/asec") &&
                        !line.contains("/mnt/obb") &&
                        !line.contains("/dev/mapper") &&
                        !line.contains("tmpfs") &&
                        new File(mountPoint).exists()) {
                    return mountPoint;
                }
            }
        } catch (Exception e) {
            // ignore
        } finally {
            FileIOTools.close(bufferedReader);
        }

        return null;
    }

    @SuppressLint("SdCardPath")
    public static List<StorageVolume> getStorageVolumes() {
        List<StorageVolume> volumes = new ArrayList<>();
        int counter = 1;

        String state = Environment.getExternalStorageState();
        String internalStoragePath = Environment.getExternalStorageDirectory().getPath();
        boolean isInternalStorageRemovable = Environment.isExternalStorageRemovable();
        // Read-only media still counts as mounted, so it is listed and flagged as read-only.
        boolean isInternalStorageMounted = state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
        boolean isInternalStorageReadOnly = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY);

        // Mount points already listed are kept here so each path appears only once.
        Set<String> volumePaths = new HashSet<>();

        if (isInternalStorageMounted) {
            volumePaths.add(internalStoragePath);
            // The counter advances only when the primary volume is removable, so with
            // non-removable internal storage the first card found below is numbered 1.
            volumes.add(0, new StorageVolume(
                    internalStoragePath,
                    isInternalStorageReadOnly,
                    isInternalStorageRemovable,
                    isInternalStorageRemovable ? counter++ : -1));
        }

        BufferedReader bufferedReader = null;
        try {
            File mountsFile = new File("/proc/mounts");
            bufferedReader = new BufferedReader(new FileReader(mountsFile));

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                if (!line.contains("vfat") && !line.contains("/mnt")) {
                    continue;
                }

                StringTokenizer tokens = new StringTokenizer(line, " ");
                // device
                tokens.nextToken();
                // mount point
                String mountPoint = tokens.nextToken();
                // Skips the primary path and repeated mount points, for example the same card
                // appearing twice in the mounts file.
                if (volumePaths.contains(mountPoint)) {
                    continue;
                }

                // file system
                tokens.nextToken();
                // Options such as "ro,nosuid" split into tokens, and an exact "ro" marks the
                // volume read-only.
                String[] flags = tokens.nextToken().split(",");
                List<String> flagList = Arrays.asList(flags);
                boolean readonly = flagList.contains("ro");

                if (line.contains("/dev/block/vold") &&
                        !line.contains("/mnt/secure") &&
                        !line.contains("/mnt/asec") &&
                        !line.contains("/mnt/obb") &&
                        !line.contains("/dev/mapper") &&
                        !line.contains("tmpfs")) {
                    volumePaths.add(mountPoint);
                    // Unlike getExternalSdCardPath, no existence check is made here, and every
                    // extra volume is treated as removable.
                    volumes.add(new StorageVolume(mountPoint, readonly, true, counter++));
                }
            }
        } catch (Exception e) {
            // ignore
        } finally {
            FileIOTools.close(bufferedReader);
        }

        return volumes;
    }
}
