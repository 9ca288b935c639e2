/*
 * Discovers network light devices through NsdHelper and registers each resolved service with
 * LightManager as an HttpController. scan(true, ...) builds a new helper for the given type,
 * starts discovery and arms a stop timer. Each newly added device cuts the remaining window to
 * SCAN_PERIOD. The timer or scan(false, ...) stops discovery, and the helper's onStop reports the
 * finish. The type selects which flag is tracked: inScan for DEVICE_SCAN_HTTP, inScanRC for any
 * other type.
 */
package com.solsara.lighting.control.discovery;

import android.content.Context;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.solsara.lighting.LightManager;
import com.solsara.lighting.R;
import com.solsara.lighting.control.http.control.HttpController;
import com.solsara.lighting.utils.NsdHelper;

import java.net.InetAddress;
import java.util.ArrayList;

public class MdnsScanner implements NsdHelper.OnNsdServicesChangeListener {

    public final String TAG = MdnsScanner.class.getSimpleName();
    /**
     * Created with the scanner, so it posts to the looper of the thread that built it.
     */
    private Handler mainHandler = new Handler();
    Context context;
    int mType;
    NsdHelper mNsdHelper;
    boolean inScan;
    boolean inScanRC;

    ArrayList <NsdServiceInfo> names = new ArrayList<>();
    LightScanCallback callback;

    private static final long FIRST_SCAN_PERIOD = 8000;
    private static final long SCAN_PERIOD = 4000;

    public boolean isInScanRC() {return inScanRC;}
    public boolean isInScan() {return inScan;}

    /**
     * Uses mType from the latest scan(true), so the flags follow the most recently started type.
     */
    private void setInScanStatus(boolean status)
    {
        if (mType == LightManager.DEVICE_SCAN_HTTP)
            this.inScan = status;
        else
            inScanRC = status;

    }
    public MdnsScanner(Context context)
    {
        this.context = context;
        inScan = false;
        inScanRC = false;
    }

    public void scan(boolean scan, int type, LightScanCallback lightScanCallback)
    {
        Log.i(TAG, "start scan " + scan + " type " + type);
        // The callback is replaced on stop as well, so onStop reports to whoever called scan last.
        this.callback = lightScanCallback;
        if (scan == true) {
            mType = type;
            setInScanStatus(true);
            names.clear();
            mNsdHelper = new NsdHelper(context, type);
            mNsdHelper.setServicesListener(this);
            mNsdHelper.discoverServices();
            mainHandler.postDelayed(stopRunnable, FIRST_SCAN_PERIOD);
        } else {
            mainHandler.removeCallbacks(stopRunnable);
            if (mNsdHelper != null)
                mNsdHelper.stopDiscovery();
            mNsdHelper = null;
        }
    }

    @Override
    public void onDiscovery(NsdServiceInfo info) {

    }
    @Override
    public void onStart(boolean success)
    {
        Log.i(TAG, "onStart " + success);
        callback.onScanStarted(mType, success);
        if (success) {
            setInScanStatus(true);
        }
        else
        {
            // Posted to mainHandler so the toast is shown on that handler's thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.mdns_service_err, Toast.LENGTH_LONG).show();
                }
            });
            setInScanStatus(false);
        }
    }
    @Override
    public void onResolve(boolean success, NsdServiceInfo info)
    {
        // Services resolved without a host are ignored; the host's text address becomes the
        // controller's endpoint.
        if (success && (info.getHost() != null)) {
            InetAddress hostIn = info.getHost();
            String host = hostIn.getHostAddress();
            String name = info.getServiceName();
            Log.i(TAG, "found " + host + " name: " + name);
            HttpController controller = new HttpController(host);
            boolean res = LightManager.getInstance().addScannedDevice(name, controller);
            if (res) {
                // Moves the stop: a device added 2 s after the start moves the end from 8 s to 6
                // s.
                mainHandler.removeCallbacks(stopRunnable);
                mainHandler.postDelayed(stopRunnable, SCAN_PERIOD);
            }
        }
    }



    @Override
    public void onLost(NsdServiceInfo info) {
        Log.i(TAG, "onLost " + info);
    }

    @Override
    public void onStop(boolean success) {
        setInScanStatus(false);
        callback.onScanFinished(mType);
        Log.i(TAG, "onStop " + success + " type: " + mType);
    }

    /**
     * Acts only while either flag is set; clearing mNsdHelper leaves a later scan(false) with
     * nothing to stop.
     */
    Runnable stopRunnable = new Runnable() {
        public void run() {
            if (MdnsScanner.this.inScan || MdnsScanner.this.inScanRC) {
                if (mNsdHelper != null)
                {
                    mNsdHelper.stopDiscovery();
                    mNsdHelper = null;
                }
            }
        }
    };
}
