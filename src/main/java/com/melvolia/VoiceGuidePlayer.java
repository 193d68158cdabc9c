/*
 * Plays spoken camera guidance: each clip key names a WAV asset, which is copied once into app
 * storage and played through MediaPlayer, with a list queue holding clips that wait for the
 * current one to finish. playClip, playSequence and speakDynamicText post their queue and player
 * changes to the main looper, and the player callbacks start the next queued clip from there.
 * playGuideCue sits in front of playClip and rejects cues that come too soon, based on the shared
 * times and flags. When MediaPlayer reports an error, the same file is played raw through a static
 * AudioTrack on a worker thread, which then posts the next queue step back. Other methods speak
 * free text through TextToSpeech, synthesise panned tones and a shutter click on background
 * threads, and drive the vibrator; release stops the player and shuts down the speech engine.
 */
package com.melvolia;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * VoiceGuidePlayer:
 * - Reproduz clipes .wav locais
 * - Copia automaticamente do assets -> diretório interno de arquivos
 * - Usa TextToSpeech para falar textos dinâmicos
 * - Toca bipes gerados, cliques de obturador e sons estéreo
 * - Vibração tátil
 */
public class VoiceGuidePlayer {

    private final Context context;
    /**
     * Runnables posted here run one at a time, in posting order, on the main thread, so queue
     * edits from different callers never interleave.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Vibrator vibrator;

    private MediaPlayer mediaPlayer;
    private TextToSpeech fallbackTts;
    /**
     * Becomes true only in the init callback and only on SUCCESS; until then speakDynamicText
     * drops its text.
     */
    private boolean ttsReady = false;

    // Fila e controle de estado da reprodução
    private final List<String> playbackQueue = new ArrayList<>();
    /**
     * True from setDataSource until completion, error, stop or a setup failure; playGuideCue also
     * clears it once a clip is older than 6500 ms.
     */
    private boolean isPlayingClip = false;
    private String currentClipKey = "";
    /**
     * This key and the time below change only when playGuideCue accepts a cue.
     */
    private String lastSpokenGuideKey = "";
    private long lastGuideCueTimeMs = 0;
    private long clipStartedAtMs = 0;
    /**
     * Last accepted time per guide key; it gains one entry for each distinct key ever accepted.
     */
    private final Map<String, Long> clipLastPlayedMap = new HashMap<>();

    // Textos correspondentes a cada clipe
    private static final Map<String, String> CLIP_TEXTS = new HashMap<>();

    static {
        CLIP_TEXTS.put("rosto_centralizado", "Rosto centralizado! Enquadramento perfeito!");
        CLIP_TEXTS.put("mova_esquerda", "Mova o celular um pouco para a esquerda.");
        CLIP_TEXTS.put("mova_direita", "Mova o celular um pouco para a direita.");
        CLIP_TEXTS.put("suba_celular", "Suba um pouco o celular.");
        CLIP_TEXTS.put("abaixe_celular", "Abaixe um pouco o celular.");
        CLIP_TEXTS.put("muito_perto", "Você está muito perto. Afaste um pouco o celular.");
        CLIP_TEXTS.put("muito_longe", "Você está muito longe. Aproxime um pouco o celular.");
        CLIP_TEXTS.put("sem_rosto", "Nenhum rosto detectado no momento.");
        CLIP_TEXTS.put("dois_rostos", "Dois rostos enquadrados!");
        CLIP_TEXTS.put("varios_rostos", "Várias pessoas enquadradas!");
        CLIP_TEXTS.put("celular_nivelado", "Celular reto e nivelado.");
        CLIP_TEXTS.put("inclinado_esquerda", "Celular inclinado para a esquerda, endireite.");
        CLIP_TEXTS.put("inclinado_direita", "Celular inclinado para a direita, endireite.");
        CLIP_TEXTS.put("apontando_chao", "Celular apontando para o chão.");
        CLIP_TEXTS.put("apontando_teto", "Celular apontando para o teto.");
        CLIP_TEXTS.put("luz_boa", "Iluminação excelente!");
        CLIP_TEXTS.put("ambiente_escuro", "Ambiente escuro. Ligue o flash ou acenda a luz.");
        CLIP_TEXTS.put("luz_forte", "Luz muito forte ou contraluz.");
        CLIP_TEXTS.put("cam_frontal", "Câmera frontal, selfie ativada.");
        CLIP_TEXTS.put("cam_traseira", "Câmera traseira ativada.");
        CLIP_TEXTS.put("cam_trocada_gravando", "Câmera alternada durante a gravação!");
        CLIP_TEXTS.put("gravacao_iniciada", "Gravação de vídeo iniciada.");
        CLIP_TEXTS.put("gravacao_pausada", "Gravação pausada.");
        CLIP_TEXTS.put("gravacao_retomada", "Gravação retomada.");
        CLIP_TEXTS.put("gravacao_salva", "Vídeo gravado e salvo na galeria!");
        CLIP_TEXTS.put("foto_salva", "Foto salva na galeria!");
        CLIP_TEXTS.put("contagem_foto", "Enquadramento perfeito! Tirando foto em 3, 2, 1!");
        CLIP_TEXTS.put("auto_foto_ativada", "Foto inteligente automática ativada. Aponte o celular.");
        CLIP_TEXTS.put("auto_foto_cancelada", "Foto inteligente cancelada.");
        CLIP_TEXTS.put("flash_ligado", "Lanterna ligada.");
        CLIP_TEXTS.put("flash_desligado", "Lanterna desligada.");
        CLIP_TEXTS.put("guia_voz_ativo", "Guia por voz de IA ativado.");
        CLIP_TEXTS.put("guia_vibracao_ativo", "Guia por vibração e bipes silenciosos ativado.");
        CLIP_TEXTS.put("guia_desativado", "Guia automático pausado.");
        CLIP_TEXTS.put("bem_vindo", "Astronaute Câmera Acessível pronta! Aponte o celular para começar.");
    }

    public VoiceGuidePlayer(Context context) {
        this.context = context.getApplicationContext();
        this.vibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
        initFallbackTts();
    }

    private void initFallbackTts() {
        try {
            // The null check skips setup if the callback runs before the constructor has assigned
            // the field.
            fallbackTts = new TextToSpeech(context, status -> {
                if (status == TextToSpeech.SUCCESS && fallbackTts != null) {
                    fallbackTts.setLanguage(new Locale("pt", "BR"));
                    // 1.0 is normal speed, so 1.12 speaks 12% faster.
                    fallbackTts.setSpeechRate(1.12f);
                    ttsReady = true;
                }
            });
        } catch (Exception ignored) {}
    }

    /**
     * The synchronized block covers only the post; the queue decision runs later on the main
     * thread. Example: if A is playing with queue [B], playClip(B, false) leaves [B] because
     * duplicates are dropped, and playClip(C, false) gives [B, C]. With clearQueue true, both the
     * queue and the current clip are discarded before the new one starts.
     */
    public synchronized void playClip(String clipKey, boolean clearQueue) {
        mainHandler.post(() -> {
            if (clearQueue) {
                playbackQueue.clear();
                stopCurrentMediaPlayer();
            } else if (isPlayingClip) {
                if (!playbackQueue.contains(clipKey)) {
                    playbackQueue.add(clipKey);
                }
                return;
            }
            startClipInternal(clipKey);
        });
    }

    /**
     * The first key starts at once and the rest are queued in order, with null or empty entries
     * skipped. Example: ("a", null, "b") plays a with queue [b]. An empty first key makes
     * startClipInternal go straight to the queue.
     */
    public synchronized void playSequence(String... clipKeys) {
        if (clipKeys == null || clipKeys.length == 0) return;
        mainHandler.post(() -> {
            playbackQueue.clear();
            stopCurrentMediaPlayer();
            for (int i = 1; i < clipKeys.length; i++) {
                if (clipKeys[i] != null && !clipKeys[i].isEmpty()) {
                    playbackQueue.add(clipKeys[i]);
                }
            }
            startClipInternal(clipKeys[0]);
        });
    }

    /**
     * Returns true only when the cue is accepted. Example with a repeated key, minGlobalIntervalMs
     * 2000 and minSameClipIntervalMs 4000: accepted at 0 ms; at 3000 ms it passes the global check
     * but fails the per-key check; at 4000 ms it is accepted again.
     */
    public synchronized boolean playGuideCue(String guideKey, long minGlobalIntervalMs, long minSameClipIntervalMs) {
        long now = System.currentTimeMillis();

        // Guidance can resume after 6500 ms even if no completion or error callback has cleared
        // the flag.
        if (isPlayingClip && now - clipStartedAtMs > 6500) {
            isPlayingClip = false;
        }

        boolean changed = !guideKey.equals(lastSpokenGuideKey);

        if (isPlayingClip) {
            // A new key may cut into a playing clip, but only after it has played for 1200 ms.
            if (!changed) return false;
            if (now - clipStartedAtMs < 1200) return false;
        }

        // For a repeated key the last accepted cue was this same key, so both stored times are
        // equal and the real wait is the larger of the two intervals.
        if (!changed) {
            if (now - lastGuideCueTimeMs < minGlobalIntervalMs) return false;
            Long lastPlayed = clipLastPlayedMap.get(guideKey);
            if (lastPlayed != null && now - lastPlayed < minSameClipIntervalMs) return false;
        } else {
            // A changed key ignores the caller's intervals and needs only 900 ms since the last
            // accepted cue.
            if (now - lastGuideCueTimeMs < 900) return false;
        }

        // State is updated here, before playback is posted, so a second call in the same interval
        // is already rejected.
        lastGuideCueTimeMs = now;
        lastSpokenGuideKey = guideKey;
        clipLastPlayedMap.put(guideKey, now);

        // A changed key clears the queue and interrupts the current clip; a repeated key waits in
        // the queue if a clip is playing.
        playClip(guideKey, changed);
        return true;
    }

    /**
     * Runs on the main thread, from posted tasks and from player callbacks.
     */
    private void startClipInternal(String clipKey) {
        if (clipKey == null || clipKey.isEmpty()) {
            playNextInQueue();
            return;
        }

        stopCurrentMediaPlayer();
        // The key becomes the file name, e.g. "mova_esquerda" maps to vozes/mova_esquerda.wav.
        String assetPath = "vozes/" + clipKey + ".wav";

        try {
            // Copia o asset para o diretório interno de arquivos
            File vozesCacheDir = new File(context.getFilesDir(), "vozes_ia_v2");
            // If mkdirs fails, opening the output file throws and the outer catch moves on to the
            // next clip.
            if (!vozesCacheDir.exists()) {
                vozesCacheDir.mkdirs();
            }

            File cachedFile = new File(vozesCacheDir, clipKey + ".wav");
            // Files under 100 bytes are copied again. A missing asset throws, and the outer catch
            // skips to the next queued clip.
            if (!cachedFile.exists() || cachedFile.length() < 100) {
                // Faz a extração do asset para arquivo físico real
                try (InputStream is = context.getAssets().open(assetPath);
                     FileOutputStream fos = new FileOutputStream(cachedFile)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, count);
                    }
                } catch (IOException e) {
                    // A partial copy would pass the size check above and be reused as a broken clip.
                    cachedFile.delete();
                    throw e;
                }
            }

            // A fresh player is made for each clip; the call above has already released the
            // previous one.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            mediaPlayer.setVolume(1.0f, 1.0f);

            mediaPlayer.setDataSource(cachedFile.getAbsolutePath());
            // The flag and start time are set before prepare, so a failure there is undone by the
            // catch below.
            isPlayingClip = true;
            clipStartedAtMs = System.currentTimeMillis();
            currentClipKey = clipKey;

            mediaPlayer.setOnCompletionListener(mp -> {
                isPlayingClip = false;
                currentClipKey = "";
                playNextInQueue();
            });

            // Returning true marks the error as handled, so the completion listener does not fire;
            // the fallback thread moves the queue on instead.
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                isPlayingClip = false;
                currentClipKey = "";
                // Se o MediaPlayer falhar, tenta tocar o WAV diretamente via AudioTrack
                playWavViaAudioTrackFallback(cachedFile);
                return true;
            });

            // prepare blocks until the local file is ready; start must come after it.
            mediaPlayer.prepare();
            mediaPlayer.start();

        } catch (Exception e) {
            // Any failure in copying, setup or prepare clears the state and tries the next queued
            // key, until one starts or the queue is empty.
            isPlayingClip = false;
            currentClipKey = "";
            playNextInQueue();
        }
    }

    // Fallback: extrai o corpo PCM do WAV (após o cabeçalho de 44 bytes)
    // e toca com um AudioTrack direto (22050Hz, mono, pcm_16bit)
    private void playWavViaAudioTrackFallback(File wavFile) {
        new Thread(() -> {
            AudioTrack track = null;
            try {
                FileInputStream fis = new FileInputStream(wavFile);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = fis.read(buffer)) != -1) {
                    baos.write(buffer, 0, n);
                }
                fis.close();

                byte[] fullWav = baos.toByteArray();
                // A file of 44 bytes or less has no samples; the early return still reaches the
                // finally block.
                if (fullWav.length <= 44) return;

                int pcmLength = fullWav.length - 44;
                // Static mode with a buffer the exact size of the PCM data, so the whole clip is
                // written once before play.
                track = new AudioTrack(
                        AudioManager.STREAM_MUSIC,
                        22050,
                        AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        pcmLength,
                        AudioTrack.MODE_STATIC
                );

                track.write(fullWav, 44, pcmLength);
                track.play();

                // Aguarda o término da reprodução programada
                int durationMs = (int) (pcmLength * 1000L / (22050 * 2));
                Thread.sleep(Math.min(5000, durationMs + 120));

                track.stop();
                track.release();

            } catch (Exception e) {
                if (track != null) {
                    try { track.stop(); track.release(); } catch (Exception ignored) {}
                }
            } finally {
                // The queue moves on only once the fallback clip is over, unless another clip
                // has started meanwhile; its completion moves the queue on.
                mainHandler.post(() -> { if (!isPlayingClip) playNextInQueue(); });
            }
        }).start();
    }

    /**
     * First in, first out; does nothing when the queue is empty.
     */
    private void playNextInQueue() {
        if (!playbackQueue.isEmpty()) {
            String next = playbackQueue.remove(0);
            startClipInternal(next);
        }
    }

    /**
     * The flags are cleared even when there is no player. Stop and release are guarded separately,
     * so a player in an error state is still released and the field is nulled.
     */
    private void stopCurrentMediaPlayer() {
        isPlayingClip = false;
        currentClipKey = "";
        if (mediaPlayer != null) {
            try { if (mediaPlayer.isPlaying()) mediaPlayer.stop(); } catch (Exception ignored) {}
            try { mediaPlayer.release(); } catch (Exception ignored) {}
            mediaPlayer = null;
        }
    }

    /**
     * An interrupt posts the clip clearing to the main thread, but the speech call is made at once
     * on the caller's thread. QUEUE_FLUSH drops pending speech, while QUEUE_ADD speaks after it.
     */
    public void speakDynamicText(String text, boolean interruptCurrent) {
        if (text == null || text.trim().isEmpty()) return;
        if (interruptCurrent) {
            mainHandler.post(() -> {
                playbackQueue.clear();
                stopCurrentMediaPlayer();
            });
        }
        if (ttsReady && fallbackTts != null) {
            int queueMode = interruptCurrent ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD;
            fallbackTts.speak(text, queueMode, null, "dyn_" + System.currentTimeMillis());
        }
    }

    /**
     * pan runs from -1 (left) to 1 (right). Example: pan 0.5 gives left max(0.15, 0.5) = 0.5 and
     * right 1.0, both then scaled by volume. The 0.15 floor keeps the far ear audible.
     */
    public void playStereoTone(int frequencyHz, int durationMs, float pan, float volume) {
        new Thread(() -> {
            AudioTrack track = null;
            try {
                int sampleRate = 22050;
                // At least 100 frames; for example, 50 ms gives 50 × 22050 / 1000 = 1102 frames.
                int numSamples = Math.max(100, (durationMs * sampleRate) / 1000);
                short[] samples = new short[numSamples * 2];

                float leftVol = pan <= 0 ? 1.0f : Math.max(0.15f, 1.0f - pan);
                float rightVol = pan >= 0 ? 1.0f : Math.max(0.15f, 1.0f + pan);
                leftVol *= volume;
                rightVol *= volume;

                // Fades in and out over up to 220 frames (about 10 ms), or a quarter of a short
                // tone, e.g. 25 frames for 100.
                int fadeSamples = Math.min(numSamples / 4, 220);
                for (int i = 0; i < numSamples; i++) {
                    double angle = 2.0 * Math.PI * i * frequencyHz / sampleRate;
                    double amplitude = 1.0;
                    if (i < fadeSamples) amplitude = (double) i / fadeSamples;
                    else if (i > (numSamples - fadeSamples)) amplitude = (double) (numSamples - i) / fadeSamples;

                    double waveVal = Math.sin(angle) * amplitude * Short.MAX_VALUE;
                    // Frames are interleaved left then right, which is why the array holds two
                    // shorts per frame.
                    samples[2 * i] = (short) (leftVol * waveVal);
                    samples[2 * i + 1] = (short) (waveVal * rightVol);
                }

                // The buffer size is in bytes, so it is twice the number of shorts.
                track = new AudioTrack(
                        AudioManager.STREAM_MUSIC,
                        sampleRate,
                        AudioFormat.CHANNEL_OUT_STEREO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        samples.length * 2,
                        AudioTrack.MODE_STATIC
                );

                track.write(samples, 0, samples.length);
                track.play();

                // Waits 40 ms past the tone length before stop, so the end of the tone is not cut.
                Thread.sleep(durationMs + 40);
                track.stop();
                track.release();
            } catch (Exception e) {
                if (track != null) {
                    try { track.stop(); track.release(); } catch (Exception ignore) {}
                }
            }
        }).start();
    }

    /**
     * playStereoTone returns at once, so the 65 ms sleep spaces the tone starts: 1400 Hz for 45
     * ms, then 950 Hz for 55 ms, both centred at volume 0.7.
     */
    public void playShutterSound() {
        new Thread(() -> {
            playStereoTone(1400, 45, 0.0f, 0.7f);
            try { Thread.sleep(65); } catch (Exception ignored) {}
            playStereoTone(950, 55, 0.0f, 0.7f);
        }).start();
    }

    public void vibrateShort(int timeMs) {
        if (vibrator != null && vibrator.hasVibrator()) {
            try {
                // Any exception from building or starting the effect, such as an invalid duration,
                // is ignored.
                vibrator.vibrate(VibrationEffect.createOneShot(timeMs, VibrationEffect.DEFAULT_AMPLITUDE));
            } catch (Exception ignored) {}
        }
    }

    public void vibratePattern(long[] pattern) {
        if (vibrator != null && vibrator.hasVibrator()) {
            try {
                // A repeat index of -1 plays the pattern once.
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
            } catch (Exception ignored) {}
        }
    }

    /**
     * Also becomes false through playGuideCue's 6500 ms rule, even while audio may still be heard.
     */
    public boolean isPlaying() {
        return isPlayingClip;
    }

    /**
     * The queue is left as it is; only the current clip and the speech engine are stopped.
     */
    public void release() {
        stopCurrentMediaPlayer();
        if (fallbackTts != null) {
            try {
                fallbackTts.stop();
                fallbackTts.shutdown();
            } catch (Exception ignored) {}
        }
    }
}
