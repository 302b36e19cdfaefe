/*
 * Lists storage volumes: the primary external storage first, when it is mounted read-write or
 * read-only, then vold block devices found by scanning /proc/mounts. Removable volumes are
 * numbered from 1 in the order they are found, while a non-removable primary gets -1; describe
 * turns these into labels. A set of mount paths stops the same path from being listed twice.
 * Errors while reading the mounts are swallowed, and the volumes found so far are returned.
 */
package com.ixlevia.photostudio.utils;

import android.content.res.Resources;
import android.os.Environment;

import com.ixlevia.posters.R;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

public class StorageVolumes {

    public static List<StorageVolume> listStorageVolumes() {
        List<StorageVolume> volumes = new ArrayList<>();
        // The next label number for a removable volume. It moves to 2 when the primary is
        // removable, because the primary takes 1.
        int number = 1;

        final String primaryPath = Environment.getExternalStorageDirectory().getPath();
        final boolean isPrimaryRemovable = Environment.isExternalStorageRemovable();
        // A read-only mount counts as mounted here, and isPrimaryReadonly records which of the two
        // states it is.
        boolean isPrimaryMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) || Environment.getExternalStorageState()
            .equals(Environment.MEDIA_MOUNTED_READ_ONLY);


        boolean isPrimaryReadonly = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY);
        HashSet<String> paths = new HashSet<>();

        if (isPrimaryMounted) {
            paths.add(primaryPath);
            if (isPrimaryRemovable) {
                number++;
                volumes.add(0, new StorageVolume(primaryPath, isPrimaryReadonly, isPrimaryRemovable, 1));
            } else {
                volumes.add(0, new StorageVolume(primaryPath, isPrimaryReadonly, isPrimaryRemovable, -1));
            }
        }

        BufferedReader bufferedReader = null;

        try {
            bufferedReader = new BufferedReader(new FileReader("/proc/mounts"));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Mount lines read "device mountpoint fstype options ...", for example "dev
                // /mnt/sd vfat rw,relatime 0 0", so the second token is the path and the fourth
                // holds the options. A line with fewer than four tokens throws
                // NoSuchElementException, and the catch below ends the scan there.
                if (line.contains("vfat") || line.contains("/mnt")) {
                    StringTokenizer stringTokenizer = new StringTokenizer(line, " ");
                    stringTokenizer.nextToken();
                    String path = stringTokenizer.nextToken();
                    // This skips the primary and any path that has already been added.
                    if (paths.contains(path)) {
                        continue;
                    }

                    stringTokenizer.nextToken();     // fstype
                    // Options are matched as whole entries, so "ro,noatime" is read-only and
                    // "rw,relatime" is not.
                    boolean isReadonly = Arrays.asList(stringTokenizer.nextToken().split(",")).contains("ro");

                    // Only vold block devices count, and lines naming secure, asec, obb,
                    // device-mapper or tmpfs mounts are excluded.
                    if (line.contains("/dev/block/vold")) {
                        if (!line.contains("/mnt/secure") &&
                            !line.contains("/mnt/asec") &&
                            !line.contains("/mnt/obb") &&
                            !line.contains("/dev/mapper") &&
                            !line.contains("tmpfs")) {
                            paths.add(path);
                            volumes.add(new StorageVolume(path, isReadonly, true, number));
                            number++;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            // The reader is closed whether the scan ends normally or with an exception.
            FileIOTools.close(bufferedReader);
        }

        return volumes;
    }

    public static class StorageVolume {
        public final String path;
        public final boolean readOnly;
        public final boolean removable;
        public final int number;


        /* package */ StorageVolume(String path, boolean readOnly, boolean removable, int number) {
            this.path = path;
            this.readOnly = readOnly;
            this.removable = removable;
            this.number = number;
        }

        /**
         * A non-removable volume shows the internal label whatever its number. A removable volume
         * numbered 2 or more gets its number appended, so with a removable primary (1) and one SD
         * card (2), the labels are "external" and "external 2". Read-only volumes then get the
         * read-only label added.
         */
        public String describe(Resources res) {
            StringBuilder res1 = new StringBuilder();
            if (!removable) {
                res1.append(res.getString(R.string.internal));
            } else if (number > 1) {
                res1.append(res.getString(R.string.external));
                res1.append(" ").append(number);
            } else {
                res1.append(res.getString(R.string.external));
            }
            if (readOnly) {
                res1.append(" ").append(res.getString(R.string.read_only));
            }
            return res1.toString();
        }

        @Override
        public String toString() {
            return "Storage info, Path = " + path + " readonly: " + readOnly + " removable: " + removable + " number: " + number;
        }
    }
}
