/*
 * Delivers named notifications from any poster to registered observers in this process.
 * Registrations pair a name with an optional sender and an observer. Observers are matched when
 * the notification is delivered, not when they register. postNotification wraps its arguments in a
 * Notification and delivers it on the main thread, either directly or through a Handler. deliver
 * copies the matching observers under the lock and calls them outside it.
 */
package com.valvodex.generic;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Process-wide named notifications. Observers are called on the main thread: directly when the
 * notification is posted there, otherwise through the main looper.
 */
public final class GenNotificationCenter {
    public interface Observer {
        void onNotification(Notification notification);
    }

    public static final class Notification {
        private final String name;
        private final Object sender;
        private final Map<String, Object> userInfo;

        /**
         * A null userInfo becomes an empty map, so observers never need a null check.
         */
        Notification(String name, Object sender, Map<String, Object> userInfo) {
            this.name = name;
            this.sender = sender;
            this.userInfo = userInfo == null ? Collections.emptyMap() : userInfo;
        }

        public String getName() {
            return name;
        }

        public Object getSender() {
            return sender;
        }

        public Map<String, Object> getUserInfo() {
            return userInfo;
        }
    }

    private static final class Registration {
        final String name;
        final Object sender;
        final Observer observer;

        Registration(String name, Object sender, Observer observer) {
            this.name = name;
            this.sender = sender;
            this.observer = observer;
        }
    }

    private static final GenNotificationCenter sharedCenter = new GenNotificationCenter();
    private final List<Registration> registrations = new ArrayList<>();
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    public static GenNotificationCenter getSharedCenter() {
        return sharedCenter;
    }

    /**
     * A null sender observes the name from every sender.
     */
    public synchronized void addObserver(String name, Object sender, Observer observer) {
        // Duplicates are kept, and an observer added twice for the same name is called twice.
        registrations.add(new Registration(name, sender, observer));
    }

    /**
     * Removes every registration of the observer.
     */
    public synchronized void removeObserver(Observer observer) {
        // Matches by identity, so an equal but distinct observer object is not removed.
        registrations.removeIf(r -> r.observer == observer);
    }

    @SuppressWarnings("unchecked")
    public void postNotification(String name, Object sender, Map<String, ?> userInfo) {
        // The map is wrapped as given, so later changes to it by the poster stay visible to
        // observers.
        final Notification notification = new Notification(name, sender, (Map<String, Object>) userInfo);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(notification);
        } else {
            mainThread.post(() -> deliver(notification));
        }
    }

    private void deliver(Notification notification) {
        // Observers are collected under the lock but called after it is released. An observer may
        // therefore add or remove registrations during its callback without blocking or disturbing
        // this loop.
        List<Observer> observers = new ArrayList<>();
        synchronized (this) {
            for (Registration r : registrations) {
                // The sender is compared by identity. A registration with a null sender accepts
                // any sender, while a non-null one accepts only that exact object.
                if (r.name.equals(notification.getName()) && (r.sender == null || r.sender == notification.getSender()))
                    observers.add(r.observer);
            }
        }
        for (Observer observer : observers) {
            observer.onNotification(notification);
        }
    }
}
