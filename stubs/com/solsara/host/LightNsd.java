/*
 * Part of the Robolectric host: the phone's mDNS (NsdManager) on the network of the stand-in lights.
 * Discovery of "_zcl._udp." finds each running WifiLight as a service named as the light, and
 * resolving it gives the light's address; both answer from a thread of their own, as the phone's
 * NSD service would. Named in robolectric.properties.
 */
package com.solsara.host;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.solsara.standin.WifiLight;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNsdManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

@Implements(NsdManager.class)
public class LightNsd extends ShadowNsdManager {
    public static final String LIGHT_SERVICE_TYPE = "_zcl._udp.";

    @Implementation
    @Override
    protected void discoverServices(String serviceType, int protocolType, NsdManager.DiscoveryListener listener) {
        super.discoverServices(serviceType, protocolType, listener);
        if (!LIGHT_SERVICE_TYPE.equals(serviceType)) {
            return;
        }
        new Thread(() -> {
            for (WifiLight light : WifiLight.running()) {
                NsdServiceInfo info = new NsdServiceInfo();
                info.setServiceName(light.getState().getName());
                info.setServiceType(serviceType);
                listener.onServiceFound(info);
            }
        }, "LightNsd discovery").start();
    }

    @Implementation
    @Override
    protected void resolveService(NsdServiceInfo serviceInfo, NsdManager.ResolveListener listener) {
        new Thread(() -> {
            for (WifiLight light : WifiLight.running()) {
                if (light.getState().getName().equals(serviceInfo.getServiceName())) {
                    try {
                        serviceInfo.setHost(InetAddress.getByName(light.getAddress()));
                    } catch (UnknownHostException e) {
                        break;
                    }
                    serviceInfo.setPort(WifiLight.HTTP_PORT);
                    listener.onServiceResolved(serviceInfo);
                    return;
                }
            }
            listener.onResolveFailed(serviceInfo, NsdManager.FAILURE_INTERNAL_ERROR);
        }, "LightNsd resolve").start();
    }
}
