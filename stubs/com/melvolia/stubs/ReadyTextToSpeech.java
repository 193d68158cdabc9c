// Stand-in for the phone's text-to-speech engine: Robolectric's never reports ready. This one
// calls onInit(SUCCESS) right after the engine is created, as a phone's does, and Robolectric's
// shadow records what is spoken.
package com.melvolia.stubs;

import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

@Implements(TextToSpeech.class)
public class ReadyTextToSpeech extends ShadowTextToSpeech {
    @Implementation
    @Override
    protected int initTts() {
        new Handler(Looper.getMainLooper()).post(() -> getOnInitListener().onInit(TextToSpeech.SUCCESS));
        return TextToSpeech.SUCCESS;
    }
}
