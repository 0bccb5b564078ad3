/*
 * Stand-in for the render engine's media asset parser (native in the SDK). It reads and writes a
 * file's extra info: camera metadata kept in a block after the media data, which media readers
 * skip. The block is Java properties text, followed by its length (4 bytes, little endian) and
 * the 8 bytes "MELXINFO". Files without the block have no extra info.
 */
package com.melsatra.graphicpath.render.source;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class Asset implements Serializable {

    private static final byte[] MAGIC = "MELXINFO".getBytes(StandardCharsets.US_ASCII);

    private final String mPath;
    private Properties mExtraInfo;
    private long mMediaLength = -1;

    public Asset(String path) {
        mPath = path;
    }

    public String getPath() {
        return mPath;
    }

    /**
     * Reads the extra info of a local file. Options say what a caller needs; this reader always
     * reads the whole block. A missing or remote file parses to no extra info.
     */
    public void parse(int options) {
        mExtraInfo = null;
        File file = new File(mPath);
        mMediaLength = file.length();
        if (!file.isFile()) {
            return;
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long length = in.length();
            if (length < 12) {
                return;
            }
            byte[] tail = new byte[12];
            in.seek(length - 12);
            in.readFully(tail);
            for (int i = 0; i < MAGIC.length; i++) {
                if (tail[4 + i] != MAGIC[i]) {
                    return;
                }
            }
            int size = (tail[0] & 0xff) | (tail[1] & 0xff) << 8 | (tail[2] & 0xff) << 16 | (tail[3] & 0xff) << 24;
            if (size < 0 || size > length - 12) {
                return;
            }
            byte[] block = new byte[size];
            in.seek(length - 12 - size);
            in.readFully(block);
            mExtraInfo = new Properties();
            mExtraInfo.load(new ByteArrayInputStream(block));
            mMediaLength = length - 12 - size;
        } catch (IOException e) {
            mExtraInfo = null;
        }
    }

    public boolean hasExtraInfo() {
        return mExtraInfo != null;
    }

    public String getExtra(String key) {
        return mExtraInfo != null ? mExtraInfo.getProperty(key) : null;
    }

    /**
     * Sets a value of the extra info, or removes it for null. Needs an extra info block: one the
     * file had, or one appendNewExtraInfo added.
     */
    public void setExtra(String key, String value) {
        if (mExtraInfo == null) {
            throw new IllegalStateException("no extra info in " + mPath);
        }
        if (value == null) {
            mExtraInfo.remove(key);
        } else {
            mExtraInfo.setProperty(key, value);
        }
    }

    /**
     * Starts an empty extra info block of the given version, replacing any the file had.
     */
    public void appendNewExtraInfo(int version) {
        mExtraInfo = new Properties();
        mExtraInfo.setProperty("version", String.valueOf(version));
        if (mMediaLength < 0) {
            mMediaLength = new File(mPath).length();
        }
    }

    /**
     * Where the extra info block starts: the end of the media data.
     */
    public long getExtraInfoPos() {
        return mMediaLength;
    }

    /**
     * A copy of the extra info, empty when the file has none.
     */
    public Properties copyExtraInfo() {
        Properties copy = new Properties();
        if (mExtraInfo != null) {
            copy.putAll(mExtraInfo);
        }
        return copy;
    }

    /**
     * Writes the extra info block to the end of the file, in place of the one it had.
     */
    public boolean save() {
        if (mExtraInfo == null) {
            return false;
        }
        try (RandomAccessFile out = new RandomAccessFile(mPath, "rw")) {
            ByteArrayOutputStream block = new ByteArrayOutputStream();
            mExtraInfo.store(block, null);
            byte[] bytes = block.toByteArray();
            out.setLength(mMediaLength);
            out.seek(mMediaLength);
            out.write(bytes);
            int size = bytes.length;
            out.write(new byte[]{(byte) size, (byte) (size >> 8), (byte) (size >> 16), (byte) (size >> 24)});
            out.write(MAGIC);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
