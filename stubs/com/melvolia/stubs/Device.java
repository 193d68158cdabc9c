// The phone's parts that Robolectric leaves out, installed with one call: two cameras, an
// accelerometer, clip playback for each clip's real length, a microphone, and the codecs the app
// creates (pass-through, with buffers big enough for its frames and sound). The settings below
// are system properties; run() drives the app's main looper in step with real time.
package com.melvolia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioRecord;
import android.media.MediaFormat;
import android.os.Looper;


import java.io.IOException;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.Map;
import java.util.WeakHashMap;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

public final class Device {
    /** Image file the camera sees; else a plain mid-grey frame. */
    public static final String SCENE = "melvolia.scene";
    /** Faces in the scene: "x,y,eyes;..." as fractions of the picture. */
    public static final String FACES = "melvolia.scene.faces";
    /** Accelerometer reading "x,y,z" in m/s², sent on every run() step. */
    public static final String TILT = "melvolia.tilt";
    /** 16-bit mono WAV file the microphone hears, at the rate it records; else silence. */
    public static final String MIC = "melvolia.mic";

    private static String sceneName;
    private static Bitmap scene;

    private Device() {}

    public static void install() {
        Context context = RuntimeEnvironment.getApplication();
        CameraManager cameras = context.getSystemService(CameraManager.class);
        shadowOf(cameras).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK));
        shadowOf(cameras).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT));

        SensorManager sensors = context.getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

        ShadowMediaPlayer.setMediaInfoProvider(source ->
                new ShadowMediaPlayer.MediaInfo(wavDurationMs(ReflectionHelpers.getField(source, "dataSource")), 0));

        Map<AudioRecord, Microphone> mics = new WeakHashMap<>();
        ShadowAudioRecord.setSourceProvider(record -> {
            synchronized (mics) {
                return mics.computeIfAbsent(record, r -> new Microphone(r.getSampleRate()));
            }
        });

        ShadowMediaCodec.CodecConfig.Codec passThrough = (in, out) -> out.put(in);
        ShadowMediaCodec.CodecConfig video = new ShadowMediaCodec.CodecConfig(1 << 19, 1 << 19, passThrough);
        ShadowMediaCodec.CodecConfig audio = new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, passThrough);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, video);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, audio);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, audio);
    }

    private static CameraCharacteristics camera(int facing) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = Shadow.extract(c);
        s.set(CameraCharacteristics.LENS_FACING, facing);
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, facing == CameraCharacteristics.LENS_FACING_FRONT ? 270 : 90);
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        return c;
    }

    /** Runs the main looper for ms of real time, its clock kept with the wall clock. */
    public static void run(long ms) {
        long end = System.nanoTime() + ms * 1000000L;
        long last = System.nanoTime();
        while (System.nanoTime() < end) {
            sendTilt();
            try { Thread.sleep(5); } catch (InterruptedException e) { return; }
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
        }
    }

    private static void sendTilt() {
        String tilt = System.getProperty(TILT);
        if (tilt == null) return;
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        String[] v = tilt.split(",");
        float[] values = {Float.parseFloat(v[0]), Float.parseFloat(v[1]), Float.parseFloat(v[2])};
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, values).build());
    }

    /** The scene the camera sees, read again when the setting changes. */
    static synchronized Bitmap scene() {
        String name = System.getProperty(SCENE, "");
        if (scene == null || !name.equals(sceneName)) {
            Bitmap picture = name.isEmpty() ? null : BitmapFactory.decodeFile(name);
            if (picture == null) {
                picture = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
                picture.eraseColor(Color.rgb(128, 128, 128));
            }
            scene = picture;
            sceneName = name;
        }
        return scene;
    }

    /** A WAV file's length from its header: data bytes over bytes per second. */
    static int wavDurationMs(String path) {
        try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
            byte[] h = new byte[44];
            f.readFully(h);
            int byteRate = (h[28] & 0xFF) | (h[29] & 0xFF) << 8 | (h[30] & 0xFF) << 16 | (h[31] & 0xFF) << 24;
            return (int) ((f.length() - 44) * 1000 / Math.max(1, byteRate));
        } catch (IOException e) {
            return 0;
        }
    }

    /** The microphone: the WAV named by the MIC setting, then silence, paced to real time. */
    private static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private final int byteRate;
        private byte[] pcm;
        private long delivered;
        private long startNs;

        Microphone(int sampleRate) {
            byteRate = sampleRate * 2;
        }

        @Override
        public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
            if (pcm == null) {
                pcm = new byte[0];
                String name = System.getProperty(MIC);
                if (name != null) {
                    try (RandomAccessFile f = new RandomAccessFile(name, "r")) {
                        pcm = new byte[(int) f.length() - 44];
                        f.seek(44);
                        f.readFully(pcm);
                    } catch (IOException ignored) {}
                }
                startNs = System.nanoTime();
            }
            long dueNs = startNs + (delivered + size) * 1000000000L / byteRate;
            long waitMs = (dueNs - System.nanoTime()) / 1000000L;
            if (waitMs > 0) {
                try { Thread.sleep(waitMs); } catch (InterruptedException e) { return 0; }
            }
            for (int i = 0; i < size; i++) {
                long at = delivered + i;
                buffer[offset + i] = at < pcm.length ? pcm[(int) at] : 0;
            }
            delivered += size;
            return size;
        }
    }
}
