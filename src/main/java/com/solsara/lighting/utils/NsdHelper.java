/*
 * Finds devices on the local network by DNS-SD through NsdManager, resolves each found service one
 * at a time on a private background thread, and keeps the resolved services keyed by host address.
 * discoverServices stops any earlier discovery and registers a new DiscoveryListener, and each
 * found service of a supported type goes as a message to resolveHandler. That handler's thread
 * calls resolveService, then waits on resolveLock until a resolve callback notifies it or three
 * seconds pass. Events reach the registered OnNsdServicesChangeListener through uiHandler, and
 * getAvaiableDevices returns a copy of the resolved map.
 */
package com.solsara.lighting.utils;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class NsdHelper {

    public static final String SERVICE_TYPE_ZRC = "_zrc._tcp.";
    public static final String SERVICE_TYPE = "_zcl._udp.";
    public static final String TAG = "NsdHelper";
    Context mContext;
    /**
     * Bound to the Looper of the thread that builds the helper; every listener call is posted
     * through it.
     */
    Handler uiHandler;
    NsdManager mNsdManager;
    NsdManager.DiscoveryListener mDiscoveryListener;
    ArrayList<NsdServiceInfo> mServices = new ArrayList<>();
    /**
     * Holds resolved services keyed by host address string, so a second service on the same host
     * replaces the first. Resolve callbacks add to it and onServiceLost removes from it.
     */
    HashMap<String, NsdServiceInfo> mServicesMap = new HashMap<>();
    String mType;
    HandlerThread handlerThread;
    Handler resolveHandler;
    private OnNsdServicesChangeListener mListener;
    /**
     * A monitor that hands control between the resolve thread and the resolve callbacks; each
     * callback notifies it to end the wait in handleMessage.
     */
    private final Object resolveLock = new Object();

    /**
     * type 1 selects _zcl._udp. and any other value selects _zrc._tcp.; discoverServices uses the
     * chosen type. The calling thread needs a Looper for new Handler() to succeed.
     */
    public NsdHelper(Context context, int type) {
        if (type == 1) {
            mType = SERVICE_TYPE;
        } else {
            mType = SERVICE_TYPE_ZRC;
        }
        mContext = context;
        uiHandler = new Handler();
        mNsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        // A dedicated thread, so the 3 s waits in handleMessage block it rather than the thread
        // that builds the helper.
        handlerThread = new HandlerThread("NsdHelperThread");
        handlerThread.start();
        resolveHandler = new Handler(handlerThread.getLooper(),new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                final NsdServiceInfo service = (NsdServiceInfo) message.obj;
                // A new ResolveListener is created for each message, so each resolve reports to
                // its own callbacks.
                mNsdManager.resolveService(service, new NsdManager.ResolveListener() {
                    @Override
                    public void onResolveFailed(final NsdServiceInfo serviceInfo, int i) {
                        Log.e(TAG, "Resolve failed " + i);
                        if(mListener!=null){
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mListener.onResolve(false,serviceInfo);
                                }
                            });
                        }
                        // Wakes the waiting resolve thread so the next queued service can start
                        // without waiting out the 3 s timeout.
                        synchronized (resolveLock) {
                            resolveLock.notify();
                        }
                    }

                    @Override
                    public void onServiceResolved(final NsdServiceInfo serviceInfo) {
                        Log.e(TAG, "Resolve Succeeded. " + serviceInfo);
                        // The map key comes from the resolved host, so only services that resolve
                        // are stored; onResolveFailed stores nothing.
                        String address = serviceInfo.getHost().getHostAddress();
                        mServicesMap.put(address, serviceInfo);
                        if(mListener!=null){
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mListener.onResolve(true,serviceInfo);
                                }
                            });
                        }
                        synchronized (resolveLock) {
                            resolveLock.notify();
                        }
                    }
                });
                // Resolve one service at a time; wait for the callback or give up after 3 s
                synchronized (resolveLock) {
                    try {
                        resolveLock.wait(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }
        });
    }

    public void initializeNsd() {
        initializeResolveListener();
    }

    public void setServicesListener(OnNsdServicesChangeListener listener) {
        mListener = listener;
    }

    /**
     * Builds a new listener on each call; discoverServices calls this just before registering it,
     * and each callback reports to mListener through uiHandler when a listener is set.
     */
    public void initializeDiscoveryListener() {
        mDiscoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onDiscoveryStarted(String serviceType) {
                Log.d(TAG, "Service discovery started");
                if (mListener != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onStart(true);
                        }
                    });
                }
            }

            @Override
            public void onServiceFound(NsdServiceInfo nsdServiceInfo) {
                Log.d(TAG, "Service discovery success" + nsdServiceInfo);
                // Only the two known types are queued for resolving, one message per service, and
                // the handler thread takes them in the order they arrive.
                if (nsdServiceInfo.getServiceType().equals(SERVICE_TYPE) || nsdServiceInfo.getServiceType().equals(SERVICE_TYPE_ZRC)) {
                    Message message = Message.obtain(resolveHandler, 0);
                    message.obj = nsdServiceInfo;
                    resolveHandler.sendMessage(message);
                } else {
                    Log.d(TAG, "Unknown Service Type: " + nsdServiceInfo.getServiceType());
                }
            }

            @Override
            public void onServiceLost(final NsdServiceInfo nsdServiceInfo) {
                Log.e(TAG, "service lost" + nsdServiceInfo);
                // Entries are matched by service name, not address, so every stored entry with
                // that name is removed.
                Iterator<NsdServiceInfo> iterator = mServicesMap.values().iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().getServiceName().equals(nsdServiceInfo.getServiceName())) {
                        iterator.remove();
                    }
                }
                if (mListener != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onLost(nsdServiceInfo);
                        }
                    });
                }
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                Log.i(TAG, "Discovery stopped: " + serviceType);
                if (mListener != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onStop(true);
                        }
                    });
                }
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(TAG, "Discovery failed: Error code:" + errorCode);
                // a listener that never started is not registered, so it must not be stopped
                mDiscoveryListener = null;
                if (mListener != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onStop(true);
                        }
                    });
                }
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                // A failed stop is reported as onStop(true), the same call that a normal stop or a
                // failed start produces.
                Log.e(TAG, "Discovery failed: Error code:" + errorCode);
                if (mListener != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onStop(true);
                        }
                    });
                }
            }
        };
    }


    public void initializeResolveListener() {
    }

    /**
     * Stops first so that only one listener from this helper is registered. A new listener must
     * then be built, because stopDiscovery set the field to null.
     */
    public void discoverServices() {
        stopDiscovery();
        initializeDiscoveryListener();
        mNsdManager.discoverServices(mType, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
    }

    public void stopDiscovery() {
        // The null check turns repeated calls into no-ops and skips a listener that
        // onStartDiscoveryFailed has already cleared.
        if (mDiscoveryListener != null) {
            mNsdManager.stopServiceDiscovery(mDiscoveryListener);
            mDiscoveryListener = null;
        }
    }

    /**
     * Returns a copy, so callers can keep or change the list without touching mServicesMap.
     */
    public ArrayList<NsdServiceInfo> getAvaiableDevices() {
        return new ArrayList<NsdServiceInfo>(mServicesMap.values());
    }

    /**
     * Calls arrive on the thread that built the helper, because every call is posted through
     * uiHandler.
     */
    public interface OnNsdServicesChangeListener {
        void onStart(boolean result);

        void onStop(boolean result);

        void onResolve(boolean result,NsdServiceInfo info);

        void onLost(NsdServiceInfo serviceInfo);

        void onDiscovery(NsdServiceInfo serviceInfo);
    }

}
