/*
 * Wraps NsdManager as one shared instance for discovering _zcl._udp. services and resolving them.
 * discovery and stopDiscovery flip the volatile mDiscoveryStop flag, so a start or stop is issued
 * only when the state allows it. When a listener is set, each found service is resolved and
 * announced, and the discovery callback then waits up to 500 ms on lock until the resolve callback
 * notifies it. Unlike NsdHelper, listener methods are called directly on the thread NsdManager
 * uses for its callbacks, not posted to a Handler.
 */
package com.solsara.lighting.utils;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class NsdServicesManager {

    public static final String TYPE_SERVICES = "_zcl._udp.";
    private static final String TAG = NsdServicesManager.class.getName();
    /**
     * The single instance, created by the first getInstance call that passes a non-null context.
     */
    private static NsdServicesManager mServicesManager;
    /**
     * Static, so every instance shares it; the constructor sets it and NsdManagerRunnable.run
     * assigns it again.
     */
    private static NsdManager mManager;
    private Context mContext;
    private NsdManagerRunnable mNsdManagerRunnable;
    private OnNsdServicesChangeListener mListener;
    private Handler mHandler = new Handler(Looper.myLooper());
    /**
     * Paces onServiceFound: the callbacks of the one-argument resolve notify it, while the
     * two-argument resolve does not.
     */
    private Object lock = new Object();
    private NsdManager.DiscoveryListener nsDiscoveryListener = new NsdManager.DiscoveryListener() {
        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            Log.i(TAG, "->result->[onStartDiscoveryFailed] serviceType: " + serviceType + ">>errorCode:" + errorCode);
            // Setting the flag back to stopped lets a later discovery() call try again.
            mDiscoveryStop = true;
            if (mListener != null) {
                mListener.onStart(false);
            }
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            Log.i(TAG, "->result->[onStopDiscoveryFailed] serviceType: " + serviceType + ">>errorCode:" + errorCode);
            if (mListener != null) {
                mListener.onStop(false);
            }
        }

        @Override
        public void onDiscoveryStarted(String serviceType) {
            Log.i(TAG, "->result->[onDiscoveryStarted] serviceType: " + serviceType);
            if (mListener != null) {
                mListener.onStart(true);
            }
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
            Log.i(TAG, "->result->[onDiscoveryStopped] serviceType: " + serviceType);
            if (mListener != null) {
                mListener.onStop(true);
            }
        }

        @Override
        public void onServiceFound(NsdServiceInfo nsdServiceInfo) {
            Log.i(TAG, "->result->[onServiceFound] NsdServiceInfo: " + nsdServiceInfo.toString());
            if (mListener != null) {
                // The service goes to resolve before onDiscovery is called. The wait below then
                // holds this callback for up to 500 ms, returning early when a resolve callback
                // notifies lock.
                resolve(nsdServiceInfo);
                mListener.onDiscovery(nsdServiceInfo);
                synchronized (lock) {
                    try {
                        lock.wait(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onServiceLost(NsdServiceInfo nsdServiceInfo) {
            Log.i(TAG, "->result->[onServiceLost] NsdServiceInfo: " + nsdServiceInfo.toString());
            if (mListener != null) {
                mListener.onLost(nsdServiceInfo);
            }
        }
    };
    /**
     * Starts true, meaning no discovery is running; it is volatile so the value written by
     * discovery, stopDiscovery and the start-failure callback is seen across threads.
     */
    private volatile boolean mDiscoveryStop = true;

    private NsdServicesManager(Context context) {
        super();
        mContext = context;
        mNsdManagerRunnable = new NsdManagerRunnable(mContext);
        mManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
    }

    /**
     * Only the first non-null context is used and later ones are ignored; a null context before
     * any instance exists returns null.
     */
    public static NsdServicesManager getInstance(Context context) {
        if (mServicesManager == null && context != null) {
            mServicesManager = new NsdServicesManager(context);
        }
        return mServicesManager;
    }

    public void setServicesListener(OnNsdServicesChangeListener listener) {
        mListener = listener;
    }

    /**
     * Starts only when the flag says stopped, so a second call while running does nothing. The
     * flag is cleared before discoverServices so that a start failure can set it back.
     */
    public void discovery() {
        if (mDiscoveryStop && mManager != null) {
            mDiscoveryStop = false;
            mManager.discoverServices(TYPE_SERVICES, NsdManager.PROTOCOL_DNS_SD, nsDiscoveryListener);
            Log.d(TAG, "start discovery");
        }
    }

    public void stopDiscovery() {
        // The flag is set before stopServiceDiscovery; if the stop fails it stays true and the
        // listener gets onStop(false).
        if (!mDiscoveryStop && mManager != null) {
            mDiscoveryStop = true;
            mManager.stopServiceDiscovery(nsDiscoveryListener);
            Log.d(TAG, "stop discovery");

        }
    }

    /**
     * 在NsdServiceListener下可以尝试使用该方法
     * @param nsdServiceInfo
     */
    public void resolve(NsdServiceInfo nsdServiceInfo) {
        // When the info is null or there is no NsdManager, nothing is resolved, and the wait in
        // onServiceFound runs to its 500 ms limit.
        if ((nsdServiceInfo != null) && mManager != null) {
            mManager.resolveService(nsdServiceInfo, new NsdManager.ResolveListener() {
                @Override
                public void onResolveFailed(NsdServiceInfo nsdServiceInfo, int i) {
                    Log.i(TAG, "->result->[onServiceResolved] NsdServiceInfo: " + nsdServiceInfo.toString() + ">>i:" + i);
                    if (mListener != null) {
                        mListener.onResolve(false, nsdServiceInfo);
                    }
                    synchronized (lock) {
                        lock.notify();
                    }
                }

                @Override
                public void onServiceResolved(NsdServiceInfo nsdServiceInfo) {
                    Log.i(TAG, "->result->[onServiceResolved] NsdServiceInfo: " + nsdServiceInfo.toString());
                    if (mListener != null) {
                        mListener.onResolve(true, nsdServiceInfo);
                    }
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            });
        }
    }

    /**
     * Reports only to the given listener and leaves mListener and lock alone, so this overload
     * does not pace onServiceFound.
     */
    public void resolve(final NsdServiceInfo nsdServiceInfo, final OnResolveListener listener) {
        if ((nsdServiceInfo != null) && mManager != null) {
            mManager.resolveService(nsdServiceInfo, new NsdManager.ResolveListener() {
                @Override
                public void onResolveFailed(NsdServiceInfo nsdServiceInfo, int i) {
                    if (listener != null) {
                        listener.onResolve(false, nsdServiceInfo);
                    }
                }

                @Override
                public void onServiceResolved(NsdServiceInfo nsdServiceInfo) {
                    if (listener != null) {
                        listener.onResolve(true, nsdServiceInfo);
                    }
                }
            });
        }
    }

    /**
     * Looks up the NSD system service from the context it was given and stores it in the static
     * mManager.
     */
    private class NsdManagerRunnable implements Runnable {

        Context context;

        public NsdManagerRunnable(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            mManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        }
    }

    public interface OnResolveListener {
        void onResolve(boolean result, NsdServiceInfo info);
    }

    public interface OnNsdServicesChangeListener {
        void onStart(boolean result);

        void onStop(boolean result);

        void onResolve(boolean result, NsdServiceInfo info);

        void onLost(NsdServiceInfo serviceInfo);

        void onDiscovery(NsdServiceInfo serviceInfo);
    }


}
