/*
 * Process-wide pool holding one shared 16 KB scratch buffer and a queue of mutable bitmaps for
 * reuse. getInstance creates the single instance lazily and sizes the buffer there. getTempStorage
 * locks the buffer, and each call must be matched by releaseTempStorage on the same thread,
 * because one ReentrantLock is held across the two calls. put queues only mutable bitmaps, get
 * hands them back, and clear drains the queue, recycling what it gets.
 */
package org.osmdroid.tileprovider.tilesource;

import android.graphics.Bitmap;
import android.os.Build;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AllocatedBitmapProvider {
    private static AllocatedBitmapProvider sInstance;
    final private Lock tmpLock = new ReentrantLock();
    private byte[] tmpStorage;
    final private ConcurrentLinkedQueue<Bitmap> oldBitmaps = new ConcurrentLinkedQueue<Bitmap>();

    private AllocatedBitmapProvider() {
    }

    public static synchronized AllocatedBitmapProvider getInstance() {
        if (sInstance == null) {
            sInstance = new AllocatedBitmapProvider();
            sInstance.tmpStorage = new byte[16 * 1024];
        }
        return sInstance;
    }

    synchronized public byte[] getTempStorage() {
        // The lock stays held after this returns; only releaseTempStorage unlocks it, and a
        // ReentrantLock can be unlocked only by the thread holding it.
        tmpLock.lock();
        return sInstance.tmpStorage;
    }

    public void releaseTempStorage() {
        tmpLock.unlock();
    }

    public void put(Bitmap bmp) {
        if (bmp.isMutable())
            oldBitmaps.add(bmp);
    }

    public Bitmap get() {
        // poll takes the head or gives null in one step, so two threads cannot both take the last one
        Bitmap ret = oldBitmaps.poll();
        if (ret != null) {
            // bitmaps cannot be reused before Honeycomb
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                ret.recycle();
                ret = null;
            }
        }
        return ret;
    }

    public int size() {
        return oldBitmaps.size();
    }

	public void clear() {
		Bitmap bmp;
        do {
			bmp = get();
            if (bmp != null)
				bmp.recycle();
        } while (bmp != null);
	}
}
