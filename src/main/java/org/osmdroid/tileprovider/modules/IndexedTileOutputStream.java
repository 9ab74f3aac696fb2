/*
 * Stores the tiles of one zoom level of one tile set in three random-access files. The ".tiles"
 * file holds appended tile records. The ".rowindex" file holds one 8-byte pointer per tile row
 * into the tile index. The ".tileindex" file holds, for each row that has been used, a block of
 * 12-byte entries (an 8-byte record position and a 4-byte length), one per column; -1 marks
 * anything absent. writeTile only queues a tile, a background thread started on the first write
 * stores it through writeTileToImage and updateIndex, getTile checks the queue before the indexes,
 * and close queues a sentinel, waits for the thread, then closes the files.
 */
package org.osmdroid.tileprovider.modules;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import microsoft.mappoint.TileSystem;

import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexedTileOutputStream implements Runnable, OpenStreetMapTileProviderConstants {

    private final static Logger logger = LoggerFactory.getLogger(IndexedTileOutputStream.class);
    /**
     * Twelve 0xFF bytes form one empty tile-index entry: a long of -1 followed by an int of -1,
     * the same layout createColBuffer builds.
     */
    private final static byte[] COLOMNBYTES = new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, //
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, //
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};

    /**
     * One pending write. equalAs compares only column and row, which is enough because each stream
     * holds a single zoom level.
     */
    private static class WriteData {
        private final long tilex;
        private final long tiley;
        private final int zoom;
        private final byte[] data;

        public WriteData(long tilex, long tiley, int zoom, byte[] data) {
            super();
            this.tilex = tilex;
            this.tiley = tiley;
            this.zoom = zoom;
            this.data = data;
        }

        public boolean equalAs(long col, long row) {
            return (tilex == col) && (tiley == row);
        }
    }

    /**
     * Sentinel queued by close; run returns when it takes one, which ends the writer thread.
     */
    private static class DeathWriteData extends WriteData {
        public DeathWriteData() {
            super(-1, -1, 0, null);
        }
    }

    private final String imageFilename;
    private final int level;
    private Context mContext;
    /**
     * Holds at most 16 pending writes, so writeTile and close block while it is full.
     */
    private final BlockingQueue<WriteData> queue;
    /**
     * Used only while the constructor fills a new row index, then set back to null to free the
     * memory.
     */
    private ByteBuffer rowBuffer = null;
    /**
     * Kept after first use and written again for every new row block in updateIndex.
     */
    private ByteBuffer colBuffer;
    /**
     * Number of tiles along each axis at this level. For example, a map 2048 pixels high with
     * 256-pixel tiles gives 8 rows, so the row index is 64 bytes long.
     */
    private final long numRows;
    private final long numColumns;
    private RandomAccessFile imageFile;
    private RandomAccessFile rowIndex;
    private RandomAccessFile tileIndex;

    private Thread writeThread;

    /**
     * Replaces '&' and ':' with '_', so "a:b&c" becomes "a_b_c". The constructor uses the result
     * as the folder name.
     */
    public static String replaceInvalidChars(String from) {
        return from.replaceAll("&", "_").replaceAll(":", "_");
    }

    /**
     * File names are folder/setname/_<level> with the suffixes .tiles, .rowindex and .tileindex.
     * Every exception while opening is swallowed, so a failure leaves one or more file fields
     * null, and callers must check isOpen.
     */
    public IndexedTileOutputStream(Context context, String folder, String setname, int level) {
        setname = replaceInvalidChars(setname);
        String relativeBaseDir = folder + "/" + setname;
        imageFilename = relativeBaseDir + "/_" + level + ".tiles";
        String rowIndexName = relativeBaseDir + "/_" + level + ".rowindex";
        String tileIndexName = relativeBaseDir + "/_" + level + ".tileindex";
        this.level = level;
        mContext = context;
        queue = new ArrayBlockingQueue<WriteData>(16);
        numRows = TileSystem.MapSizeY(level) / TileSystem.getTileSize();
        numColumns = TileSystem.MapSizeX(level) / TileSystem.getTileSize();
        // A directory that cannot be created is only logged; the RandomAccessFile calls below then
        // fail and leave the fields null.
        File file = new File(folder, setname);
        if (!file.exists() && !createFolderAndCheckIfExists(file)) {
            logger.info("Can't create directory! " + file.getAbsolutePath());
        }
        try {
            imageFile = new RandomAccessFile(imageFilename, "rw");

            rowIndex = new RandomAccessFile(rowIndexName, "rw");
            // Only a new or empty row index is filled with -1 pointers, so an existing index keeps
            // the tiles it already records.
            if (rowIndex.length() == 0) {
                rowIndex.seek(0);
                int i = 0;
                try {
                    createRowBuffer();
                    rowIndex.write(rowBuffer.array());
                } catch (java.lang.OutOfMemoryError e) {
                    // Fallback when the whole buffer cannot be allocated: writes the same numRows
                    // -1 values one long at a time.
                    for (; i < numRows; i++)
                        rowIndex.writeLong(-1);
                }
                rowBuffer = null;
            }
            // Opened last, so a failure on an earlier file also leaves this one null, and isOpen
            // reports false.
            tileIndex = new RandomAccessFile(tileIndexName, "rw");

        } catch (Exception e) {

        }
    }

    /**
     * Starts a single minimum-priority writer thread the first time it is needed. If thread
     * creation runs out of memory, writeThread stays null and the next writeTile tries again.
     */
    private void ensureWriteThread() {
        if (writeThread == null) {
            try {
                writeThread = new Thread(this);
                writeThread.setPriority(Thread.MIN_PRIORITY);
                writeThread.start();
            } catch (java.lang.OutOfMemoryError oom) {
            }
        }
    }

    /**
     * Builds the same tile-index path the constructor uses, so IndexedTileWriter can check the
     * file's age before opening a stream.
     */
    public static String tileIndexName(String folder, String setname, int level) {
        String relativeBaseDir = folder + "/" + setname;
        return relativeBaseDir + "/_" + level + ".tileindex";
    }

    /**
     * Returns true only if all three deletes succeed. The non-short-circuit &= still attempts
     * every delete after one fails.
     */
    public static boolean deleteFile(String folder, String setname, int level) {
        String relativeBaseDir = folder + "/" + setname;
        String imageFilename = relativeBaseDir + "/_" + level + ".tiles";
        String rowIndexName = relativeBaseDir + "/_" + level + ".rowindex";
        String tileIndexName = relativeBaseDir + "/_" + level + ".tileindex";
        boolean ret = true;
        File aFile = new File(imageFilename);
        ret &= aFile.delete();
        aFile = new File(rowIndexName);
        ret &= aFile.delete();
        aFile = new File(tileIndexName);
        ret &= aFile.delete();
        return ret;
    }

    /**
     * True only if all three files opened; IndexedTileWriter discards a stream for which this is
     * false.
     */
    public boolean isOpen() {
        return (imageFile != null)
                && (rowIndex != null) && (tileIndex != null);
    }

    private void createRowBuffer() throws java.lang.OutOfMemoryError {
        if (rowBuffer == null) {
            // 8 bytes per row, each set to -1; for example, 8 rows give a 64-byte buffer.
            rowBuffer = ByteBuffer.allocate((int) (8 * numRows));
            for (int i = 0; i < numRows; i++)
                rowBuffer.putLong(-1);
        }
    }

    private void createColBuffer() throws java.lang.OutOfMemoryError {
        if (colBuffer == null) {
            // 12 bytes per column, each a long -1 and an int -1; for example, 8 columns give a
            // 96-byte block.
            colBuffer = ByteBuffer.allocate((int) (12 * numColumns));
            for (int i = 0; i < numColumns; i++) {
                colBuffer.putLong(-1);
                colBuffer.putInt(-1);
            }
        }
    }

    /**
     * Returns true once the tile is queued, not once it is on disk. It blocks while 16 writes are
     * pending, and returns false on a zoom mismatch or if interrupted while waiting.
     */
    public boolean writeTile(long col, long row, int zoom, byte[] data) throws IOException {
        try {
            ensureWriteThread();
            // The writer thread is already started by this point, even when the zoom level is
            // rejected.
            if (zoom != level) {
                logger.error("put wrong zoom level!!!");
                return false;
            }
            queue.put(new WriteData(col, row, zoom, data));
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    // tile record: [long marker] [long marker] [long col] [long row] [int tilesize] [tilesize bytes]
    private synchronized void writeTileToImage(long col, long row, int zoomLevel, byte[] data) throws IOException {
        if (zoomLevel != level) {
            throw new IOException("write tile on wrong stream");
        }

        if (imageFile == null) {
            throw new IOException("write tile on close stream");
        }
        try {
            synchronized (imageFile) {
                if ((imageFile == null))
                    throw new IOException();
                long writepos = imageFile.length();
                imageFile.seek(writepos);
                // The same marker value is written twice at the start of every record.
                imageFile.writeLong(-559038801);
                imageFile.writeLong(-559038801);
                imageFile.writeLong(col);
                imageFile.writeLong(row);
                imageFile.writeInt(data.length);
                imageFile.write(data);
                // Runs inside the imageFile lock, which getTile also holds while reading, so a
                // reader never sees an index entry before its record is complete.
                updateIndex(col, row, writepos, data.length);
            }
        } catch (java.lang.NullPointerException nullp) {
        } // no management here, just releasse...
        catch (IOException ex) {
            throw ex;
        }
    }

    /**
     * Looks up the row pointer at 8 * row. If it is -1, appends a new block of numColumns empty
     * entries to the tile index and records where the block starts. The entry for the tile is then
     * at rowpointer + 12 * col. For example, with row 3 unset and a 960-byte tile index, the
     * pointer at offset 24 becomes 960, and column 5 is written at 1020. I/O and memory errors are
     * swallowed, which leaves the record written but not indexed.
     */
    private void updateIndex(long col, long row, long writepos, int length) {
        try {
            long rowposition;
            long rowpointer;
            synchronized (rowIndex) {
                rowposition = 8 * row;
                rowIndex.seek(rowposition);
                rowpointer = rowIndex.readLong();
                if (rowpointer == -1) {
                    // row header not set
                    rowpointer = tileIndex.length();
                    tileIndex.seek(rowpointer);
                    int i = 0;
                    try {
                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                            throw new java.lang.OutOfMemoryError();
                        } else {
                            createColBuffer();
                            tileIndex.write(colBuffer.array());
                        }
                    } catch (java.lang.OutOfMemoryError e) {
                        // before API 11 (or without memory for the buffer) write the empty row entry by entry
                        for (; i < numColumns; i++)
                            tileIndex.write(COLOMNBYTES);
                    }
                    // The row pointer is stored only after its block is fully written; if writing
                    // the block throws, the row stays -1 and a later write appends a new block.
                    rowIndex.seek(rowposition);
                    rowIndex.writeLong(rowpointer);
                }
            }
            long offset = rowpointer + 12 * col;
            synchronized (tileIndex) {
                tileIndex.seek(offset);
                tileIndex.writeLong(writepos);
                tileIndex.writeInt(length);
            }
        } catch (java.io.IOException ie) {
        } catch (java.lang.OutOfMemoryError ome) {
        }
    }

    /**
     * The sentinel is queued behind the pending writes, so the thread reaches it only after
     * storing them.
     */
    public void close() {
        try {
            queue.put(new DeathWriteData());
        } catch (InterruptedException e) {
        }
        if (writeThread != null) {
            boolean wasClosed = false;
            try {
                // Waits up to 2 seconds for the writer thread, then interrupts it if it is still
                // running. The files are closed only after this, so the queued tiles are written.
                writeThread.join(2000);
                wasClosed = true;
            } catch (InterruptedException e) {
            }
            if (!wasClosed || writeThread.isAlive()) {
                writeThread.interrupt();
            }
            // Clearing the field means a later writeTile starts a new thread; once the files are
            // closed, its writes fail in writeTileToImage and the error is dropped in run.
            writeThread = null;
        }
        try {
            if (imageFile != null) {
                // Takes the same lock as writeTileToImage and getTile, so the files are not closed
                // during a record write or read.
                synchronized (imageFile) {
                    if (imageFile != null)
                        imageFile.close();
                    imageFile = null;
                    if (rowIndex != null) {
                        rowIndex.close();
                        rowIndex = null;
                    }
                    if (tileIndex != null) {
                        tileIndex.close();
                        tileIndex = null;
                    }
                }
            }

        } catch (IOException ex) {
        }
    }

    /**
     * Returns the tile bytes, or null when the row or column entry is -1 or reading fails. A
     * queued tile is returned even before it is written; the sentinel's -1 column and row keep it
     * from matching a real tile.
     */
    public synchronized byte[] getTile(long col, long row) throws java.lang.OutOfMemoryError {
        // tiles still waiting to be written are served from the queue
        for (WriteData entry : queue) {
            if (entry.equalAs(col, row))
                return entry.data;
        }

        synchronized (imageFile) {
            long rowposition = 8 * row;
            try {
                long rowpointer;
                rowIndex.seek(rowposition);
                rowpointer = rowIndex.readLong();
                if (rowpointer == -1)
                    return null;
                // Each column entry is 12 bytes: an 8-byte record position and a 4-byte length.
                long offset = rowpointer + 12 * col;
                tileIndex.seek(offset);

                long tileposition = tileIndex.readLong();
                int dataSize = tileIndex.readInt();
                if (tileposition == -1)
                    return null;

                // skip the record header: two markers, col, row and size
                tileposition += 8 + 8 + 8 + 8 + 4;
                // A tile too large for memory throws OutOfMemoryError here, and it propagates to
                // the caller as the signature declares.
                byte[] bytes = new byte[dataSize];
                imageFile.seek(tileposition);
                imageFile.readFully(bytes);
                return bytes;
            } catch (java.io.EOFException te) {
                return null;
            } catch (java.io.IOException ie) {
                return null;
            }
        }
    }

    private boolean createFolderAndCheckIfExists(File pFile) {
        // True only when the directory was created by this call.
        return pFile.mkdirs();
    }

    @Override
    public void run() {
        // The outer loop restarts the inner loop after any caught error, so one failed write does
        // not end the thread; only the sentinel makes it return.
        while (true)
            try {
                while (true) {
                    // While the system reports low memory, the loop goes back to the check and
                    // takes nothing from the queue.
                    if (!checkMemoryOK(mContext))
                        continue;
                    WriteData entry = queue.take();
                    if (entry instanceof DeathWriteData)
                        return;
                    if (entry instanceof WriteData)
                        writeTileToImage(entry.tilex, entry.tiley, entry.zoom, entry.data);
                }
            } catch (IOException ignore) {
            } catch (InterruptedException ignore) {
            } catch (OutOfMemoryError e) {
                // this can happen if the java heap indicates that it has heap-space available, but native memory cannot be allocated.
                Runtime.getRuntime().gc();
            } catch (IllegalMonitorStateException ignore) {
            } catch (java.lang.AssertionError ignore) {
            }
    }

    /**
     * Returns false while the system reports low memory.
     */
    private boolean checkMemoryOK(Context context) {
        // Reports true when there is no context or no ActivityManager, so writing then never
        // waits.
        boolean retr = true;
        if (context != null) {
            ActivityManager activityManager = (ActivityManager) context.getApplicationContext().getSystemService(
                    Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memoryInfo);
                if (memoryInfo.lowMemory) {
                    retr = false;
                }
            }
        }
        return retr;
    }

}
