package com.melvolia;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Editor de vídeo sem recompressão da imagem: corta, junta, muda a velocidade, silencia, remove
 * silêncios e grava narração por cima. Cada edição escreve um MP4 novo e nunca altera a origem.
 */
public class AccessibleVideoEditor {

    public static class AutoVideoResult {
        public final boolean success;
        public final boolean changed;
        public final long removedMs;
        public AutoVideoResult(boolean success, boolean changed, long removedMs) {
            this.success = success;
            this.changed = changed;
            this.removedMs = removedMs;
        }
    }

    /** Um trecho [startUs, endUs) de um arquivo. */
    private static class Clip {
        final File file;
        final long startUs;
        final long endUs;
        Clip(File file, long startUs, long endUs) {
            this.file = file;
            this.startUs = startUs;
            this.endUs = endUs;
        }
    }

    private static final int NARRATION_RATE = 44100;
    // Janelas de 20 ms abaixo deste RMS (de 32768) contam como silêncio
    private static final double SILENCE_RMS = 700;
    private static final int MAX_SAMPLE = 1 << 20;

    private volatile boolean voiceoverRecording = false;
    private AudioRecord voiceRecord;
    private Thread voiceThread;
    private File narrationPcm;

    public boolean isRecordingVoiceover() {
        return voiceoverRecording;
    }

    /** Começa a gravar o microfone num arquivo PCM dentro da pasta de cache dada. */
    public boolean startVoiceoverCapture(File cacheDir) {
        if (voiceoverRecording) return false;
        try {
            int minBuf = AudioRecord.getMinBufferSize(NARRATION_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            voiceRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, NARRATION_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuf, 8192));
            if (voiceRecord.getState() != AudioRecord.STATE_INITIALIZED) throw new IllegalStateException("Sem microfone");
            narrationPcm = new File(cacheDir, "narracao_" + System.currentTimeMillis() + ".pcm");
            OutputStream os = new FileOutputStream(narrationPcm);
            voiceRecord.startRecording();
            voiceoverRecording = true;
            voiceThread = new Thread(() -> {
                byte[] buf = new byte[4096];
                try {
                    while (voiceoverRecording) {
                        int n = voiceRecord.read(buf, 0, buf.length);
                        if (n > 0) os.write(buf, 0, n);
                    }
                } catch (IOException ignored) {
                } finally {
                    try { os.close(); } catch (IOException ignored) {}
                }
            }, "Voiceover");
            voiceThread.start();
            return true;
        } catch (Exception e) {
            voiceoverRecording = false;
            if (voiceRecord != null) voiceRecord.release();
            voiceRecord = null;
            return false;
        }
    }

    /** Para a narração e escreve dest com a imagem de src e a narração como som. */
    public boolean stopVoiceoverAndMerge(File src, File dest) {
        if (!voiceoverRecording) return false;
        voiceoverRecording = false;
        try {
            voiceThread.join(3000);
        } catch (InterruptedException ignored) {}
        try { voiceRecord.stop(); } catch (Exception ignored) {}
        voiceRecord.release();
        voiceRecord = null;

        MediaExtractor ex = new MediaExtractor();
        MediaMuxer muxer = null;
        MediaCodec codec = null;
        try (InputStream pcm = new FileInputStream(narrationPcm)) {
            ex.setDataSource(src.getAbsolutePath());
            int videoIndex = findTrack(ex, "video/");
            if (videoIndex < 0) return false;
            long videoEndUs = durationUs(ex.getTrackFormat(videoIndex));
            muxer = new MediaMuxer(dest.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int videoTrack = muxer.addTrack(ex.getTrackFormat(videoIndex));

            // A narração é codificada em AAC; o muxer começa quando o formato de saída chega
            codec = LiveVideoRecorder.createAacEncoder();
            codec.start();
            byte[] buf = new byte[4096];
            long samples = 0;
            boolean inputDone = false;
            int audioTrack = -1;
            int idle = 0;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (true) {
                if (!inputDone) {
                    int in = codec.dequeueInputBuffer(10000);
                    if (in >= 0) {
                        ByteBuffer inBuf = codec.getInputBuffer(in);
                        inBuf.clear();
                        long ptsUs = samples * 1000000L / NARRATION_RATE;
                        int n = ptsUs < videoEndUs ? pcm.read(buf, 0, Math.min(buf.length, inBuf.remaining())) : -1;
                        if (n <= 0) {
                            codec.queueInputBuffer(in, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            inBuf.put(buf, 0, n);
                            codec.queueInputBuffer(in, 0, n, ptsUs, 0);
                            samples += n / 2;
                        }
                    }
                }
                int index = codec.dequeueOutputBuffer(info, 10000);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    audioTrack = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                } else if (index >= 0) {
                    boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                    if (info.size > 0 && !config && audioTrack >= 0) {
                        muxer.writeSampleData(audioTrack, codec.getOutputBuffer(index), info);
                    }
                    codec.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
                } else if (inputDone && ++idle > 200) {
                    return false;
                }
            }
            copySamples(ex, videoIndex, 0, Long.MAX_VALUE, 0, 1f, muxer, videoTrack);
            muxer.stop();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            ex.release();
            if (codec != null) {
                try { codec.stop(); } catch (Exception ignored) {}
                codec.release();
            }
            if (muxer != null) {
                try { muxer.release(); } catch (Exception ignored) {}
            }
            narrationPcm.delete();
        }
    }

    /** Duração do vídeo em milissegundos; 0 quando o arquivo não pode ser lido. */
    public static long getVideoDurationMs(File file) {
        MediaExtractor ex = new MediaExtractor();
        try {
            ex.setDataSource(file.getAbsolutePath());
            return longestTrackUs(ex) / 1000;
        } catch (Exception e) {
            return 0;
        } finally {
            ex.release();
        }
    }

    public static boolean trimVideo(File src, File dest, long startMs, long endMs) {
        List<Clip> clips = new ArrayList<>();
        clips.add(new Clip(src, startMs * 1000, endMs * 1000));
        return writeClips(clips, dest, true, 1f);
    }

    public static boolean concatVideos(List<File> files, File dest) {
        List<Clip> clips = new ArrayList<>();
        for (File f : files) clips.add(new Clip(f, 0, Long.MAX_VALUE));
        return writeClips(clips, dest, true, 1f);
    }

    /** Velocidade 0.5 dura o dobro; fora de 1x o som, que não bateria mais, é descartado. */
    public static boolean changeSpeedOrMute(File src, File dest, float speed, boolean mute) {
        List<Clip> clips = new ArrayList<>();
        clips.add(new Clip(src, 0, Long.MAX_VALUE));
        return writeClips(clips, dest, !mute && speed == 1f, speed);
    }

    /**
     * Corta os trechos mais silenciosos que o limiar por mais de minSilenceMs, pontas incluídas,
     * com imagem e som cortados nos mesmos pontos.
     */
    public static AutoVideoResult autoEditVideoRemoveSilence(File src, File dest, long minSilenceMs) {
        List<long[]> windows = new ArrayList<>();
        long durationUs = decodeSilentWindows(src, windows);
        if (durationUs <= 0) return new AutoVideoResult(false, false, 0);

        List<Clip> keep = new ArrayList<>();
        long cursorUs = 0;
        long removedUs = 0;
        for (long[] silence : mergeSilences(windows, minSilenceMs * 1000)) {
            if (silence[0] > cursorUs) keep.add(new Clip(src, cursorUs, silence[0]));
            removedUs += silence[1] - silence[0];
            cursorUs = silence[1];
        }
        if (removedUs == 0) return new AutoVideoResult(true, false, 0);
        if (cursorUs < durationUs) keep.add(new Clip(src, cursorUs, durationUs));
        if (keep.isEmpty()) return new AutoVideoResult(false, false, 0);
        boolean ok = writeClips(keep, dest, true, 1f);
        return new AutoVideoResult(ok, ok, ok ? removedUs / 1000 : 0);
    }

    /** Junta janelas silenciosas vizinhas e devolve só os trechos com pelo menos minUs. */
    private static List<long[]> mergeSilences(List<long[]> windows, long minUs) {
        List<long[]> spans = new ArrayList<>();
        long[] open = null;
        for (long[] w : windows) {
            if (open != null && w[0] <= open[1]) {
                open[1] = Math.max(open[1], w[1]);
            } else {
                if (open != null && open[1] - open[0] >= minUs) spans.add(open);
                open = new long[]{w[0], w[1]};
            }
        }
        if (open != null && open[1] - open[0] >= minUs) spans.add(open);
        return spans;
    }

    /**
     * Decodifica o som e guarda as janelas de 20 ms silenciosas. Devolve a duração do vídeo em
     * microssegundos, ou 0 quando não há som ou o arquivo não pode ser lido.
     */
    private static long decodeSilentWindows(File src, List<long[]> silentWindows) {
        MediaExtractor ex = new MediaExtractor();
        MediaCodec decoder = null;
        try {
            ex.setDataSource(src.getAbsolutePath());
            int audioIndex = findTrack(ex, "audio/");
            if (audioIndex < 0) return 0;
            long durationUs = longestTrackUs(ex);
            MediaFormat format = ex.getTrackFormat(audioIndex);
            int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            int window = rate * channels / 50;
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            decoder.configure(format, null, null, 0);
            decoder.start();
            ex.selectTrack(audioIndex);

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            long frames = 0;
            int idle = 0;
            double sumSquares = 0;
            int inWindow = 0;
            while (true) {
                if (!inputDone) {
                    int in = decoder.dequeueInputBuffer(10000);
                    if (in >= 0) {
                        int size = ex.readSampleData(decoder.getInputBuffer(in), 0);
                        if (size < 0) {
                            decoder.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(in, 0, size, ex.getSampleTime(), 0);
                            ex.advance();
                        }
                    }
                }
                int out = decoder.dequeueOutputBuffer(info, 10000);
                if (out >= 0) {
                    ByteBuffer pcm = decoder.getOutputBuffer(out);
                    pcm.position(info.offset);
                    pcm.limit(info.offset + info.size);
                    pcm.order(ByteOrder.LITTLE_ENDIAN);
                    while (pcm.remaining() >= 2) {
                        short s = pcm.getShort();
                        sumSquares += (double) s * s;
                        if (++inWindow == window) {
                            long startUs = frames * 1000000L / rate;
                            frames += window / channels;
                            if (Math.sqrt(sumSquares / window) < SILENCE_RMS) {
                                silentWindows.add(new long[]{startUs, frames * 1000000L / rate});
                            }
                            sumSquares = 0;
                            inWindow = 0;
                        }
                    }
                    decoder.releaseOutputBuffer(out, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
                } else if (inputDone && ++idle > 200) {
                    break;
                }
            }
            // A ponta final silenciosa vai até o fim do vídeo
            if (!silentWindows.isEmpty()) {
                long[] last = silentWindows.get(silentWindows.size() - 1);
                if (last[1] >= frames * 1000000L / rate) last[1] = Math.max(last[1], durationUs);
            }
            return durationUs;
        } catch (Exception e) {
            return 0;
        } finally {
            ex.release();
            if (decoder != null) {
                try { decoder.stop(); } catch (Exception ignored) {}
                decoder.release();
            }
        }
    }

    /**
     * Escreve os trechos um após o outro. Cada trecho começa no quadro-chave no início ou antes
     * dele, e os tempos recomeçam em 0 e são divididos pela velocidade.
     */
    private static boolean writeClips(List<Clip> clips, File dest, boolean withAudio, float speed) {
        MediaMuxer muxer = null;
        try {
            long offsetUs = 0;
            int videoTrack = -1;
            int audioTrack = -1;
            for (Clip clip : clips) {
                MediaExtractor ex = new MediaExtractor();
                try {
                    ex.setDataSource(clip.file.getAbsolutePath());
                    int videoIndex = findTrack(ex, "video/");
                    int audioIndex = withAudio ? findTrack(ex, "audio/") : -1;
                    if (videoIndex < 0) return false;
                    if (muxer == null) {
                        muxer = new MediaMuxer(dest.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                        videoTrack = muxer.addTrack(ex.getTrackFormat(videoIndex));
                        if (audioIndex >= 0) audioTrack = muxer.addTrack(ex.getTrackFormat(audioIndex));
                        muxer.start();
                    }
                    long endUs = Math.min(clip.endUs, durationUs(ex.getTrackFormat(videoIndex)));
                    ex.selectTrack(videoIndex);
                    ex.seekTo(clip.startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    long baseUs = ex.getSampleTime();
                    ex.unselectTrack(videoIndex);
                    if (baseUs < 0 || baseUs >= endUs) continue;
                    copySamples(ex, videoIndex, baseUs, endUs, offsetUs, speed, muxer, videoTrack);
                    if (audioIndex >= 0 && audioTrack >= 0) {
                        copySamples(ex, audioIndex, baseUs, endUs, offsetUs, speed, muxer, audioTrack);
                    }
                    offsetUs += (long) ((endUs - baseUs) / speed);
                } finally {
                    ex.release();
                }
            }
            if (muxer == null) return false;
            muxer.stop();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (muxer != null) {
                try { muxer.release(); } catch (Exception ignored) {}
            }
        }
    }

    /** Copia as amostras de um trilho com tempo em [fromUs, toUs), deslocadas e escaladas. */
    private static void copySamples(MediaExtractor ex, int index, long fromUs, long toUs, long offsetUs,
                                    float speed, MediaMuxer muxer, int dstTrack) {
        ByteBuffer buf = ByteBuffer.allocate(MAX_SAMPLE);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        ex.selectTrack(index);
        ex.seekTo(fromUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        while (true) {
            int size = ex.readSampleData(buf, 0);
            long t = ex.getSampleTime();
            if (size < 0 || t >= toUs) break;
            if (t >= fromUs) {
                int flags = (ex.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                info.set(0, size, offsetUs + (long) ((t - fromUs) / speed), flags);
                muxer.writeSampleData(dstTrack, buf, info);
            }
            ex.advance();
        }
        ex.unselectTrack(index);
    }

    private static int findTrack(MediaExtractor ex, String mimePrefix) {
        for (int i = 0; i < ex.getTrackCount(); i++) {
            String mime = ex.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(mimePrefix)) return i;
        }
        return -1;
    }

    private static long longestTrackUs(MediaExtractor ex) {
        long maxUs = 0;
        for (int i = 0; i < ex.getTrackCount(); i++) maxUs = Math.max(maxUs, durationUs(ex.getTrackFormat(i)));
        return maxUs;
    }

    private static long durationUs(MediaFormat format) {
        return format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0;
    }
}
