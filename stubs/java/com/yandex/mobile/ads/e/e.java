// Stand-in for the ad SDK's cache sizing helpers.
package com.yandex.mobile.ads.e;

import android.content.Context;
import android.os.StatFs;

import java.io.File;

public class e {

    private static final long MAX_DISK_CACHE_SIZE = 104857600L;

    /**
     * A fiftieth of the disk holding the directory, at least minSize and at most 100 MiB; minSize
     * when the disk cannot be read.
     */
    public static long a(File directory, long minSize) {
        try {
            directory.mkdirs();
            StatFs statFs = new StatFs(directory.getAbsolutePath());
            long size = statFs.getBlockCountLong() * statFs.getBlockSizeLong() / 50;
            return Math.max(Math.min(size, MAX_DISK_CACHE_SIZE), minSize);
        } catch (IllegalArgumentException e) {
            return minSize;
        }
    }

    /**
     * An eighth of the heap in kilobytes, at least minSizeKb.
     */
    public static int a(Context context, int minSizeKb) {
        return (int) Math.max(minSizeKb, Runtime.getRuntime().maxMemory() / 1024 / 8);
    }
}
