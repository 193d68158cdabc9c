// Stand-in for android.media.MediaMuxer under Robolectric, whose own muxer keeps no sample
// times. It writes this project's minimal container (see ContainerExtractor), not MP4: each
// track's format, then each sample's track, time, flags and bytes, in the order written.
package com.melvolia.stubs;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaMuxer.class)
public class ContainerMuxer {
    static final int MAGIC = 0x4D4C5643; // "MLVC"

    private String path;
    private final List<MediaFormat> formats = new ArrayList<>();
    private DataOutputStream out;

    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        this.path = path;
        new FileOutputStream(path).close();
    }

    @Implementation
    protected int addTrack(MediaFormat format) {
        if (out != null) throw new IllegalStateException("Muxer already started");
        formats.add(format);
        return formats.size() - 1;
    }

    @Implementation
    protected void start() {
        try {
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path), 1 << 16));
            out.writeInt(MAGIC);
            out.writeInt(formats.size());
            for (MediaFormat f : formats) {
                out.writeInt(f.getKeys().size());
                for (String key : f.getKeys()) {
                    out.writeUTF(key);
                    int type = f.getValueTypeForKey(key);
                    out.writeByte(type);
                    if (type == MediaFormat.TYPE_INTEGER) out.writeInt(f.getInteger(key));
                    else if (type == MediaFormat.TYPE_LONG) out.writeLong(f.getLong(key));
                    else if (type == MediaFormat.TYPE_FLOAT) out.writeFloat(f.getFloat(key));
                    else if (type == MediaFormat.TYPE_STRING) out.writeUTF(f.getString(key));
                    else if (type == MediaFormat.TYPE_BYTE_BUFFER) {
                        ByteBuffer b = f.getByteBuffer(key).duplicate();
                        b.rewind();
                        out.writeInt(b.remaining());
                        byte[] bytes = new byte[b.remaining()];
                        b.get(bytes);
                        out.write(bytes);
                    } else {
                        out.writeInt(0);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implementation
    protected void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo info) {
        if (out == null) throw new IllegalStateException("Muxer not started");
        if (trackIndex < 0 || trackIndex >= formats.size()) throw new IllegalArgumentException("trackIndex");
        byte[] bytes = new byte[info.size];
        ByteBuffer b = byteBuf.duplicate();
        b.limit(info.offset + info.size);
        b.position(info.offset);
        b.get(bytes);
        try {
            out.writeInt(trackIndex);
            out.writeLong(info.presentationTimeUs);
            out.writeInt(info.flags);
            out.writeInt(bytes.length);
            out.write(bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implementation
    protected void stop() {
        if (out == null) throw new IllegalStateException("Muxer not started");
        try {
            out.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        out = null;
    }

    @Implementation
    protected void release() {
        if (out != null) {
            try { out.close(); } catch (IOException ignored) {}
            out = null;
        }
    }
}
