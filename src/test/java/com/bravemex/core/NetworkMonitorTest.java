package com.bravemex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import eventbatch.PersistenceErrors;
import events.NetworkStatusEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
    private final List<Object> events = new ArrayList<>();

    private ConnectivityManager.NetworkCallback register(PersistenceErrors state) {
        new NetworkMonitor(context, (type, event) -> events.add(type + " " + event), state).register();
        return shadowOf(connectivity).getNetworkCallbacks().iterator().next();
    }

    private static String status(boolean online) {
        return EventType.NetworkStatusEvent + " " + new NetworkStatusEvent().create(online);
    }

    @Test
    public void statusEventOnlyWhenConnectivityFlipsAndTypeFollowsWifi() {
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        PersistenceErrors state = new PersistenceErrors(BraveMex.NetworkType.WIFI);
        ConnectivityManager.NetworkCallback callback = register(state);
        Network first = ShadowNetwork.newInstance(1);
        Network second = ShadowNetwork.newInstance(2);

        callback.onAvailable(first);
        callback.onAvailable(second);
        callback.onLost(first);
        assertEquals(Arrays.asList(status(true)), events);
        assertTrue(state.isConnected());
        assertEquals(BraveMex.NetworkType.WIFI, state.getNetworkType());

        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        callback.onLost(second);
        assertEquals(Arrays.asList(status(true), status(false)), events);
        assertFalse(state.isConnected());
        assertEquals(BraveMex.NetworkType.MOBILE, state.getNetworkType());
    }

    @Test
    public void preferredMobileLeavesTheTypeAlone() {
        PersistenceErrors state = new PersistenceErrors(BraveMex.NetworkType.MOBILE);
        register(state).onAvailable(ShadowNetwork.newInstance(1));
        assertEquals(Arrays.asList(status(true)), events);
        assertNull(state.getNetworkType());
    }
}
