// Stand-in for Firebase's FirebaseMessagingService: a start Intent's String extras are the message data,
// handed to onMessageReceived one at a time, in arrival order, on a worker thread.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {
    private static final ExecutorService fila = Executors.newSingleThreadExecutor();

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final Map<String, String> dados = new HashMap<>();
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras != null) {
            for (String chave : extras.keySet()) {
                Object valor = extras.get(chave);
                if (valor instanceof String) dados.put(chave, (String) valor);
            }
        }
        fila.execute(() -> {
            onMessageReceived(new RemoteMessage(dados));
            stopSelf(startId);
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
