// Stand-in for Firebase topic subscriptions: keeps the subscribed topics in memory.
package com.google.firebase.messaging;

import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static final Set<String> TOPICS = new HashSet<>();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized void subscribeToTopic(String topic) {
        TOPICS.add(topic);
    }

    public synchronized void unsubscribeFromTopic(String topic) {
        TOPICS.remove(topic);
    }
}
