/*
 * Serves firmware images over HTTPS to lighting devices that request them with GET. startServer
 * loads a key store from a raw resource, installs an SSL server socket factory, starts NanoHTTPD
 * and records the sizes of the built-in images. Each request is matched to a known device through
 * its client IP, and the model in that device's version info picks a custom image or a built-in
 * raw resource. Progress and failures go to one optional listener, both directly from serve and
 * through the response's transfer callback. getServer lazily creates one shared instance, and
 * startServer must run before requests can be answered.
 */
package com.solsara.lighting.server;

import android.content.Context;
import android.util.Log;

import com.solsara.lighting.LightDevice;
import com.solsara.lighting.LightManager;
import com.solsara.lighting.R;
import com.solsara.lighting.control.http.control.HttpController;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLServerSocketFactory;

public class FirmwareUpgradeServer extends NanoHTTPD {
    Context mContext;
    public static final int SERVER_PORT = 10066;
    private static final String TAG = "FirmwareUpgradeServer";
    private static final String SSL_PASSWORD = "YOUR_KEYSTORE_PASSWORD";
    /**
     * ModelTypes and fileLen are parallel arrays, so fileLen[i] is the byte size of the built-in
     * image for ModelTypes[i]. The sizes stay zero until initUpgradeFileLen runs.
     */
    private final String[] ModelTypes = new String[] {"spwy","spwyrgb", "zclrc"};
    private int[] fileLen = new int[ModelTypes.length];
    /**
     * Holds custom images keyed by lower-cased model, and they are read only while
     * useCustomFirmware is true.
     */
    private final Map<String,byte[]> customFirmware = new HashMap<>();
    private boolean useCustomFirmware = false;

    public static final String FW_FILE_SUFFIX = ".bin";
    private static final String RESOURCE_RAW_PATH = "/res/raw/";

    FirmwareUpgradeServer(int port) {
        super(port);
    }

    /**
     * Keys are stored in lower case, so lookups must lower-case the model too. fileLen keeps the
     * built-in lengths; getDeviceUpgradeFileLen answers the custom length itself.
     */
    public void setCustomFirmware(String model, byte[] firmware) {
        // Null arguments are ignored without logging, and a second call for the same model
        // replaces the earlier image.
        if (model == null || firmware == null) return;
        customFirmware.put(model.toLowerCase(), firmware);
        Log.i(TAG,"Set custom firmware for model "+ model+", size="+firmware.length);
    }

    public void setUseCustomFirmware(boolean enable) {
        // Turning this off keeps registered images, so enabling it again reuses them without
        // calling setCustomFirmware.
        useCustomFirmware =enable;
        Log.i(TAG,"useCustomFirmware="+enable);
    }

    public void clearCustomFirmware(String model) {
        if (model == null) return;
        customFirmware.remove(model.toLowerCase());
    }

    static FirmwareUpgradeServer instance;

    /**
     * The first call builds the server on SERVER_PORT and later calls return that same object. It
     * is not started here.
     */
    public static FirmwareUpgradeServer getServer() {
        if (instance == null) {
            instance = new FirmwareUpgradeServer(SERVER_PORT);
        }
        return instance;
    }

    FwUpgradeStatusListener fwListener;
    public void setFwUpgradeStatusListener(FwUpgradeStatusListener listener){
        fwListener = listener;
    }

    /**
     * From serve the second argument is the client IP, while the transfer callback passes its own
     * message in that slot.
     */
    public interface FwUpgradeStatusListener{
        void onProgressUpdate(int status, String deviceIP);
    }
    /**
     * Reads each built-in resource's size from available() and closes the stream. The write order
     * must match ModelTypes. An IOException skips the remaining entries, which then keep their
     * earlier values.
     */
    private void initUpgradeFileLen(){
        try {
            InputStream spwyStream = mContext.getResources().openRawResource(R.raw.spwy);
            if (spwyStream == null) {
                fileLen[0] = 0;
                Log.e(TAG, "get spwy resource failed");
            } else {
                fileLen[0] = spwyStream.available();
                spwyStream.close();
            }

            InputStream spwyrgbstream = mContext.getResources().openRawResource(R.raw.spwyrgb);
            if (spwyrgbstream == null) {
                fileLen[1] = 0;
                Log.e(TAG,"get spwyrgb resource failed");
            } else {
                fileLen[1] = spwyrgbstream.available();
                spwyrgbstream.close();
            }

            InputStream zclrcstream = mContext.getResources().openRawResource(R.raw.zclrc);
            if (zclrcstream == null) {
                fileLen[2] = 0;
                Log.e(TAG,"get spwyrgb resource failed");
            } else {
                fileLen[2] = zclrcstream.available();
                zclrcstream.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a size only for a model serve can deliver. For example, with custom firmware on and
     * a 4096-byte image set for "spwy", the result is 4096. With nothing set, "spwyrgb" gives
     * fileLen[1], and an unknown model gives 0.
     */
    public int getDeviceUpgradeFileLen(LightDevice device) {
        if (device == null || device.getVersionInfo() == null) return 0;
        String model = device.getVersionInfo().getModel();
        byte[] firmware = null;

        if (useCustomFirmware) {
            firmware = customFirmware.get(model.toLowerCase());
        }
        if (firmware != null) {
            return firmware.length;
        }

        // Unlike the custom lookup and serve, this match is case-sensitive, so "SPWY" gives 0
        // here.
        int index = Arrays.asList(ModelTypes).indexOf(model);
        if (index >= 0 && index < ModelTypes.length) {
            return fileLen[index];
        } else {
            return 0;
        }
    }


    /**
     * mContext is set first because initUpgradeFileLen and serve both read resources through it.
     * The same password unlocks the store and its key. Setup exceptions are only logged and true
     * is returned in every case.
     */
    public boolean startServer(Context context) {
        try {
            Log.i(TAG, "statr upgrade server ");
            mContext = context;
            InputStream pwd = context.getResources().openRawResource(R.raw.sv);
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(pwd, SSL_PASSWORD.toCharArray());

            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, SSL_PASSWORD.toCharArray());
            SSLServerSocketFactory sslFactory = makeSSLSocketFactory(keyStore, keyManagerFactory);

            this.setServerSocketFactory(new SecureServerSocketFactory(sslFactory, null));
            this.start();
            Log.i(TAG, "statr upgrade server success ");
        } catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException |
                 UnrecoverableKeyException e) {
            e.printStackTrace();
        }
        // This runs outside the try, so image sizes are recorded even when SSL setup threw.
        initUpgradeFileLen();
        return true;
    }

    @Override
    public Response serve(IHTTPSession session) {
        Log.i(TAG, "session from " + session.getHeaders().get("http-client-ip"));
        // The checks run in order: GET method, known device at the client IP, an HTTP controller,
        // version info, then a supported model. Each failure reports LOCAL_CHECK_ERROR through
        // UpgradeFailed.
        if (session.getMethod() != Method.GET) {
            Log.e(TAG, "session from " + session.getHeaders().get("http-client-ip")+"is not get!");
            return UpgradeFailed(session, LightDevice.STATE_UPGRADE_SERVER_LOCAL_CHECK_ERROR);
        }

        String clientIP = session.getHeaders().get("http-client-ip");
        LightDevice device = LightManager.getInstance().getDeviceByIp(clientIP);
        if (device == null) {
            Log.e(TAG, "no device at " + clientIP);
            return UpgradeFailed(session, LightDevice.STATE_UPGRADE_SERVER_LOCAL_CHECK_ERROR);
        }
        HttpController controller = device.getHttpController();
        if (controller == null) {
            Log.e(TAG, "device " + device.getDeviceName() + " not connected http");
            return UpgradeFailed(session, LightDevice.STATE_UPGRADE_SERVER_LOCAL_CHECK_ERROR);
        }

        // WAIT_SEND_FW is sent before the version info check, so a listener can see it followed by
        // a local check error.
        if (fwListener != null) {
            fwListener.onProgressUpdate(LightDevice.STATE_UPGRADE_SERVER_WAIT_SEND_FW, clientIP);
        }

        if(controller.getVersionInfo()==null){
            Log.e(TAG, "device " + device.getDeviceName()+ " version info error");
            return UpgradeFailed(session, LightDevice.STATE_UPGRADE_SERVER_LOCAL_CHECK_ERROR);
        }
        String model = controller.getVersionInfo().getModel();

        Log.e(TAG, "device " + device.getDeviceName()+ " upgrade use customfirmware :"+(useCustomFirmware ? 1 : 0));
        byte[] firmware = null;
        // A registered custom image takes priority over the built-in one. For example, with custom
        // firmware on but nothing set for "zclrc", the request falls through to the zclrc raw
        // resource.
        if (useCustomFirmware) {
            firmware = customFirmware.get(model.toLowerCase());
        }

        InputStream input = null;
        if (firmware != null) {
            Log.e(TAG, "device " + device.getDeviceName()+ " upgrade custom is not null ");
            input = new ByteArrayInputStream(firmware);
        } else if (model.equalsIgnoreCase("spwy")) {
            input = mContext.getResources().openRawResource(R.raw.spwy);
        } else if (model.equalsIgnoreCase("spwyrgb")) {
            Log.e(TAG, "device " + device.getDeviceName()+ " upgrade custom is null, use raw ");
            input = mContext.getResources().openRawResource(R.raw.spwyrgb);
        } else if (model.equalsIgnoreCase("zclrc")) {
            input = mContext.getResources().openRawResource(R.raw.zclrc);
        } else {
            Log.e(TAG, "device " + device.getDeviceName()+ " version info error");
            return UpgradeFailed(session, LightDevice.STATE_UPGRADE_SERVER_LOCAL_CHECK_ERROR);
        }

        if (input == null) {
            Log.e(TAG, "File doesnot exist");
            return UpgradeFailed(session, LightDevice.STATE_UPGRADE_SERVER_LOCAL_CHECK_ERROR);
        }
        try {
            // WAIT_SEND_FINISH is reported when the response is built, before the body has been
            // streamed.
            Log.i(TAG, "begin upgrading,available is  "+input.available());
            if (fwListener != null) {
                fwListener.onProgressUpdate(LightDevice.STATE_UPGRADE_SERVER_WAIT_SEND_FINISH, clientIP);
            }
            // The content length comes from available(). For a ByteArrayInputStream this equals
            // the whole image length. responselistener receives progress while the body is sent.
            return newFixedLengthResponse(Response.Status.OK, "application/octet-stream", input, input.available(), responselistener);
        } catch (IOException e) {
            // When reading the stream fails, an HTML page is returned in place of the firmware. It
            // shows a form, or a greeting built from the escaped username parameter.
            e.printStackTrace();
            Map<String, String> parms = session.getParms();
            String response = "";
            if (parms.get("username") == null) {
                response += "<html><body><h1>Hello server</h1>\n";
                response += "<form action='?' method='get'>\n";
                response += "  <p>Your name: <input type='text' name='username'></p>\n";
                response += "</form>\n";
            } else {
                // escape the user-supplied value before embedding it in HTML
                String username = parms.get("username").replace("&", "&amp;").replace("<", "&lt;")
                        .replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
                response += "<html><body><h1>Hello server</h1>\n";
                response += "<p>Hello, " + username + "!</p>";
            }
            newFixedLengthResponse(response + "</body></html>\n");
            return newFixedLengthResponse(response + "</body></html>\n");
        }
    }
    // forwards transfer progress of the firmware response to the registered listener
    Response.UpgradeStatusListener responselistener = new Response.UpgradeStatusListener() {
        @Override
        public void onProgressUpdate(int status, String msg) {
            // Progress is dropped when no listener is registered.
            if (fwListener != null) {
                fwListener.onProgressUpdate(status, msg);
            }
        }
    };

    /**
     * The failure status is reported with the client IP, then a 404 with a null body and zero
     * length is returned.
     */
    private Response UpgradeFailed(IHTTPSession session, int status) {
        String clientIP = session.getHeaders().get("http-client-ip");
        if (fwListener != null) {
            fwListener.onProgressUpdate(status, clientIP);
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND,
                "application/octet-stream", null, 0);
    }
}
