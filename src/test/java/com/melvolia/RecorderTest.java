package com.melvolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.widget.TextView;
import com.melvolia.stubs.Device;

import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecorderTest {

    @Test
    public void recordPauseResumeStopKeepsActiveTime() {
        MainActivity app = AppDriver.start();
        Device.run(1000);
        AppDriver.tap(app, "INICIAR GRAVAÇÃO");
        Device.run(2000);
        AppDriver.tap(app, "PAUSAR GRAVAÇÃO");
        Device.run(1500);
        AppDriver.tap(app, "RETOMAR GRAVAÇÃO");
        Device.run(1000);
        TextView timer = AppDriver.find(app, "GRAVANDO AO VIVO");
        Matcher shown = Pattern.compile("\\(00:(\\d\\d)\\)").matcher(timer.getText());
        assertTrue(shown.find());
        int activeSec = Integer.parseInt(shown.group(1));
        AppDriver.tap(app, "PARAR E SALVAR");
        Device.run(1500);
        AppDriver.find(app, "VÍDEO SALVO NA GALERIA");
        AppDriver.tap(app, "2. EDITOR");
        String info = AppDriver.find(app, "Vídeo 1 de 1").getText().toString();
        Matcher m = Pattern.compile("Video_Astronaute_\\d+_\\d+\\.mp4 \\(Duração: ([\\d.]+) segundos").matcher(info);
        assertTrue(info, m.find());
        // 4.5 s went by, 1.5 s of them paused: the file lasts the active time the timer showed
        double durationSec = Double.parseDouble(m.group(1));
        assertTrue(info, durationSec >= activeSec && durationSec < activeSec + 1.5 && durationSec < 3.8);
    }

    @Test
    public void nightBoostBrightensFramesAndCameraSwitchKeepsRecording() throws Exception {
        MainActivity app = AppDriver.start();
        Device.run(1000);
        AppDriver.tap(app, "CLAREAR VÍDEO: NÃO");
        assertEquals("Filtro de clareamento noturno ativado para fotos e vídeos.", AppDriver.lastSpoken());
        AppDriver.tap(app, "INICIAR GRAVAÇÃO");
        Device.run(800);
        AppDriver.tap(app, "ALTERNAR FRONTAL / TRASEIRA");
        Device.run(800);
        assertTrue(AppDriver.clips.contains("cam_trocada_gravando"));
        AppDriver.find(app, "GRAVANDO AO VIVO (00:01) - CÂMERA TRASEIRA");
        AppDriver.tap(app, "PARAR E SALVAR");
        Device.run(1500);

        // The scene is mid-grey (luma 126); every recorded frame comes out brighter
        MediaExtractor ex = new MediaExtractor();
        ex.setDataSource(AppDriver.newest(app, "Video_Astronaute_").getAbsolutePath());
        int frames = 0;
        for (int t = 0; t < ex.getTrackCount(); t++) {
            MediaFormat f = ex.getTrackFormat(t);
            if (!f.getString(MediaFormat.KEY_MIME).startsWith("video/")) continue;
            int lumaBytes = f.getInteger(MediaFormat.KEY_WIDTH) * f.getInteger(MediaFormat.KEY_HEIGHT);
            ex.selectTrack(t);
            ByteBuffer buf = ByteBuffer.allocate(1 << 20);
            while (ex.readSampleData(buf, 0) > 0) {
                long sum = 0;
                for (int i = 0; i < lumaBytes; i++) sum += buf.get(i) & 0xFF;
                assertTrue(sum / lumaBytes > 150);
                frames++;
                ex.advance();
            }
        }
        assertTrue(frames > 20);
    }
}
