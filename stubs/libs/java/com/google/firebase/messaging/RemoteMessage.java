// Stand-in for Firebase's RemoteMessage: a data map.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> dados;

    public RemoteMessage(Map<String, String> dados) {
        this.dados = dados;
    }

    public Map<String, String> getData() {
        return dados;
    }
}
