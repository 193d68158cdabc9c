// Stand-in for android.media.MediaExtractor under Robolectric, whose own extractor has no sample
// times, flags, seeking or multi-track selection. It reads back the container that
// ContainerMuxer writes, through the calls the app makes. A track with no sample flagged sync
// has every sample sync, as in MP4 without a sync table; seekTo goes to the previous sync sample.
package com.melvolia.stubs;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaExtractor.class)
public class ContainerExtractor {
    private RandomAccessFile file;
    private final List<MediaFormat> formats = new ArrayList<>();
    /** Per sample: track, time, flags, byte offset in the file, size. */
    private final List<long[]> samples = new ArrayList<>();
    private final Set<Integer> selected = new HashSet<>();
    private boolean[] hasSync;
    private int cursor = -1;

    @Implementation
    protected void __constructor__() {}

    @Implementation
    protected void setDataSource(String path) throws IOException {
        long[] position = {0};
        InputStream counting = new FilterInputStream(new BufferedInputStream(new FileInputStream(path), 1 << 16)) {
            @Override public int read() throws IOException {
                int b = super.read();
                if (b >= 0) position[0]++;
                return b;
            }
            @Override public int read(byte[] b, int off, int len) throws IOException {
                int n = super.read(b, off, len);
                if (n > 0) position[0] += n;
                return n;
            }
            @Override public long skip(long n) throws IOException {
                long skipped = super.skip(n);
                position[0] += skipped;
                return skipped;
            }
        };
        try (DataInputStream in = new DataInputStream(counting)) {
            if (in.readInt() != ContainerMuxer.MAGIC) throw new IOException("Not a recorded container: " + path);
            int tracks = in.readInt();
            for (int t = 0; t < tracks; t++) formats.add(readFormat(in));
            hasSync = new boolean[tracks];
            while (true) {
                int track;
                try {
                    track = in.readInt();
                } catch (EOFException end) {
                    break;
                }
                long time = in.readLong();
                int flags = in.readInt();
                int size = in.readInt();
                samples.add(new long[]{track, time, flags, position[0], size});
                in.skipNBytes(size);
                if ((flags & MediaExtractor.SAMPLE_FLAG_SYNC) != 0) hasSync[track] = true;
            }
        } catch (EOFException e) {
            throw new IOException("Truncated container: " + path, e);
        }
        file = new RandomAccessFile(path, "r");
    }

    private static MediaFormat readFormat(DataInputStream in) throws IOException {
        MediaFormat f = new MediaFormat();
        int keys = in.readInt();
        for (int k = 0; k < keys; k++) {
            String key = in.readUTF();
            int type = in.readByte();
            if (type == MediaFormat.TYPE_INTEGER) f.setInteger(key, in.readInt());
            else if (type == MediaFormat.TYPE_LONG) f.setLong(key, in.readLong());
            else if (type == MediaFormat.TYPE_FLOAT) f.setFloat(key, in.readFloat());
            else if (type == MediaFormat.TYPE_STRING) f.setString(key, in.readUTF());
            else if (type == MediaFormat.TYPE_BYTE_BUFFER) {
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                f.setByteBuffer(key, ByteBuffer.wrap(b));
            } else {
                in.readInt();
            }
        }
        return f;
    }

    @Implementation
    protected int getTrackCount() {
        return formats.size();
    }

    /** The stored format plus the track's duration: its last sample time and one sample step. */
    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        MediaFormat f = new MediaFormat(formats.get(index));
        long last = -1, prev = -1;
        for (long[] s : samples) {
            if (s[0] != index) continue;
            prev = last;
            last = s[1];
        }
        if (last >= 0) f.setLong(MediaFormat.KEY_DURATION, last + (prev >= 0 ? last - prev : 0));
        return f;
    }

    @Implementation
    protected void selectTrack(int index) {
        if (index < 0 || index >= formats.size()) throw new IllegalArgumentException("track " + index);
        selected.add(index);
        if (cursor < 0 || !selected.contains((int) samples.get(cursor)[0])) cursor = next(0);
    }

    @Implementation
    protected void unselectTrack(int index) {
        selected.remove(index);
        cursor = cursor < 0 ? -1 : next(cursor);
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        int best = -1;
        for (int track : selected) {
            int target = -1;
            for (int i = 0; i < samples.size(); i++) {
                long[] s = samples.get(i);
                if (s[0] != track) continue;
                boolean sync = !hasSync[track] || (s[2] & MediaExtractor.SAMPLE_FLAG_SYNC) != 0;
                if (target < 0 || (sync && s[1] <= timeUs)) target = i;
                if (s[1] > timeUs) break;
            }
            if (target >= 0 && (best < 0 || target < best)) best = target;
        }
        cursor = best;
    }

    @Implementation
    protected boolean advance() {
        cursor = cursor < 0 ? -1 : next(cursor + 1);
        return cursor >= 0;
    }

    private int next(int from) {
        for (int i = from; i < samples.size(); i++) {
            if (selected.contains((int) samples.get(i)[0])) return i;
        }
        return -1;
    }

    @Implementation
    protected int readSampleData(ByteBuffer byteBuf, int offset) {
        if (cursor < 0) return -1;
        long[] s = samples.get(cursor);
        byte[] bytes = new byte[(int) s[4]];
        try {
            file.seek(s[3]);
            file.readFully(bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        byteBuf.clear();
        byteBuf.position(offset);
        byteBuf.put(bytes);
        byteBuf.limit(offset + bytes.length);
        byteBuf.position(offset);
        return bytes.length;
    }

    @Implementation
    protected long getSampleTime() {
        return cursor < 0 ? -1 : samples.get(cursor)[1];
    }

    @Implementation
    protected int getSampleFlags() {
        if (cursor < 0) return -1;
        long[] s = samples.get(cursor);
        return !hasSync[(int) s[0]] ? MediaExtractor.SAMPLE_FLAG_SYNC : (int) s[2] & MediaExtractor.SAMPLE_FLAG_SYNC;
    }

    @Implementation
    protected int getSampleTrackIndex() {
        return cursor < 0 ? -1 : (int) samples.get(cursor)[0];
    }

    @Implementation
    protected void release() {
        if (file != null) {
            try { file.close(); } catch (IOException ignored) {}
            file = null;
        }
        samples.clear();
        selected.clear();
        cursor = -1;
    }
}
