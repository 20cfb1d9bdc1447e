// Stand-in for WireGuard's GoBackend, which drives the phone's VPN device: none is here, so it
// keeps each tunnel's state and prints each change with the config that the device would get.
package com.wireguard.android.backend;

import android.content.Context;

import com.wireguard.config.Config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GoBackend {
    private final Map<Tunnel, Tunnel.State> states = new ConcurrentHashMap<>();

    public GoBackend(Context context) {
    }

    public Tunnel.State getState(Tunnel tunnel) {
        return states.getOrDefault(tunnel, Tunnel.State.DOWN);
    }

    public Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) {
        if (getState(tunnel) != state) {
            states.put(tunnel, state);
            System.out.println(tunnel.getName() + " " + state + (config == null ? "" : "\n" + config.toWgQuickString()));
            tunnel.onStateChange(state);
        }
        return state;
    }
}
