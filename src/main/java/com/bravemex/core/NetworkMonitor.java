/*
 * Watches Android connectivity through a ConnectivityManager callback and mirrors it into the
 * shared networkState. It emits a NetworkStatusEvent to eventSink each time the connected flag
 * flips. register installs an ActiveNetworkCallback that tracks the set of available networks and
 * reports connected while that set is non-empty. onConnectivityChanged then updates the flag and,
 * unless the preferred type is MOBILE, the current transport type. unregister passes the callback
 * that register stored, so register must come first.
 */
package com.bravemex.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import eventbatch.PersistenceErrors;
import events.NetworkStatusEvent;

import java.util.HashSet;
import java.util.Set;

class NetworkMonitor {
    private final PersistenceErrors networkState;
    private final Context context;
    private final DexResult eventSink;
    private ConnectivityManager.NetworkCallback callback;

    public NetworkMonitor(Context context, DexResult eventSink, PersistenceErrors networkState) {
        this.context = context;
        this.eventSink = eventSink;
        this.networkState = networkState;
    }

    private void onConnectivityChanged(Boolean connected) {
        // Repeated notifications of the same state produce no event: when two networks come up,
        // the listener is told true twice, but only the first call flips the flag.
        if (networkState.isConnected() != connected) {
            networkState.setConnected(connected);
            NetworkStatusEvent networkChange = new NetworkStatusEvent();
            eventSink.addEvent(EventType.NetworkStatusEvent, networkChange.create(connected));
        }
        // When the preferred type is MOBILE, the stored network type is left unchanged; otherwise
        // it follows the active network's transport.
        if (networkState.getPreferredNetworkType() != BraveMex.NetworkType.MOBILE) {
            BraveMex.NetworkType connectionType = currentConnectionType();
            if (networkState.getNetworkType() != connectionType) {
                networkState.setNetworkType(connectionType);
            }
        }
    }

    public BraveMex.NetworkType currentConnectionType() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
        // A null capabilities result, or an active network without a WiFi transport, counts as
        // MOBILE.
        return (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                ? BraveMex.NetworkType.WIFI
                : BraveMex.NetworkType.MOBILE;
    }

    public void register() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        callback = new ActiveNetworkCallback(this::onConnectivityChanged);
        connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().build(), callback);
    }

    public void unregister() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.unregisterNetworkCallback(callback);
    }

    interface NetworkListener {
        void onChanged(Boolean connected);
    }

    static class ActiveNetworkCallback extends ConnectivityManager.NetworkCallback {
        NetworkListener listener;
        /**
         * Holds the networks currently reported available; losing one of two networks still
         * reports connected.
         */
        private final Set activeNetworks;

        ActiveNetworkCallback(NetworkListener listener) {
            this.activeNetworks = new HashSet();
            this.listener = listener;
        }

        void notifyListener() {
            // Runs after every add or remove, so the listener sees each change, including repeats
            // of an unchanged state.
            this.listener.onChanged(!this.activeNetworks.isEmpty());
        }

        @Override
        public void onAvailable(Network network) {
            this.activeNetworks.add(network);
            this.notifyListener();
        }

        @Override
        public void onLost(Network network) {
            this.activeNetworks.remove(network);
            this.notifyListener();
        }
    }
}
