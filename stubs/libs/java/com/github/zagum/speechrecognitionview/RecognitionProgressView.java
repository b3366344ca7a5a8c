// Stand-in for SpeechRecognitionView's RecognitionProgressView: listens to the SpeechRecognizer, passes
// every callback on to the app's listener, and draws bars that follow the voice level while playing.
package com.github.zagum.speechrecognitionview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.util.AttributeSet;
import android.view.View;

public class RecognitionProgressView extends View {
    private final Paint tinta = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RecognitionListener ouvinte;
    private int[] cores = {0xFF3164CE, 0xFF3164CE, 0xFF3164CE, 0xFF3164CE, 0xFF3164CE};
    private int[] alturas = {30, 30, 30, 30, 30};
    private boolean tocando;
    private float nivel;

    public RecognitionProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSpeechRecognizer(SpeechRecognizer recognizer) {
        recognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle params) {
                if (ouvinte != null) ouvinte.onReadyForSpeech(params);
            }

            @Override
            public void onBeginningOfSpeech() {
                if (ouvinte != null) ouvinte.onBeginningOfSpeech();
            }

            @Override
            public void onRmsChanged(float rmsdB) {
                nivel = Math.max(0, Math.min(1, (rmsdB + 2) / 12));
                invalidate();
                if (ouvinte != null) ouvinte.onRmsChanged(rmsdB);
            }

            @Override
            public void onBufferReceived(byte[] buffer) {
                if (ouvinte != null) ouvinte.onBufferReceived(buffer);
            }

            @Override
            public void onEndOfSpeech() {
                nivel = 0;
                invalidate();
                if (ouvinte != null) ouvinte.onEndOfSpeech();
            }

            @Override
            public void onError(int error) {
                if (ouvinte != null) ouvinte.onError(error);
            }

            @Override
            public void onResults(Bundle results) {
                if (ouvinte != null) ouvinte.onResults(results);
            }

            @Override
            public void onPartialResults(Bundle partialResults) {
                if (ouvinte != null) ouvinte.onPartialResults(partialResults);
            }

            @Override
            public void onEvent(int eventType, Bundle params) {
                if (ouvinte != null) ouvinte.onEvent(eventType, params);
            }
        });
    }

    public void setRecognitionListener(RecognitionListener listener) {
        ouvinte = listener;
    }

    public void setColors(int[] colors) {
        cores = colors;
        invalidate();
    }

    public void setBarMaxHeightsInDp(int[] heights) {
        alturas = heights;
        invalidate();
    }

    public void play() {
        tocando = true;
        invalidate();
    }

    public void stop() {
        tocando = false;
        nivel = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float dp = getResources().getDisplayMetrics().density;
        int n = Math.min(cores.length, alturas.length);
        float largura = 6 * dp, passo = 14 * dp;
        float x = (getWidth() - (n - 1) * passo) / 2, meio = getHeight() / 2f;
        for (int i = 0; i < n; i++, x += passo) {
            // Bars are drawn straight from the last voice level, with no animation between frames,
            // unlike the library's animators; when not playing, each bar is a dot as wide as the
            // bar.
            float meia = tocando ? Math.max(largura, alturas[i] * dp * nivel) / 2 : largura / 2;
            tinta.setColor(cores[i]);
            canvas.drawRoundRect(x - largura / 2, meio - meia, x + largura / 2, meio + meia, largura / 2, largura / 2, tinta);
        }
    }
}
