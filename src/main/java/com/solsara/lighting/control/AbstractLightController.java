package com.solsara.lighting.control;

import com.solsara.lighting.data.LightBaseData;
import com.solsara.lighting.data.LightVersionInfo;

/**
 * Transport-independent contract for a light. STATE_ values describe the connection status.
 * PARSE_JSON_ERROR is negative, so it never equals a state value.
 */
public interface AbstractLightController {

    int PARSE_JSON_ERROR = -1;

    int STATE_DISCONNECTED = 0;

    int STATE_CONNECTING = 1;

    int STATE_CONNECTED = 2;

    int STATE_DISCONNECTING = 3;

    /* for start connection to device */
    void connect(onConnectCallback callback);

    /* for close connection to device */
    void disconnect();

    /* for reading device info */
    void validate(onValidateCallback callback);

    /* for sending query and setting command */
    void sendCommand(LightBaseData data);

    /* for get connection status of device */
    int getConnectStatus();

    /**
     * The observer receives connection changes, incoming data and error codes from the controller.
     */
    void registerDataObserver(DataObserver observer);

    interface onConnectCallback{
        void onConnect(int type, int status);
    }

    interface onValidateCallback {
        void onValidate(LightVersionInfo versionInfo);
    }

    interface DataObserver {
        void onConnectionStateChange(boolean isConnected);

        void onDataReceived(LightBaseData data);

        void onError(int errorcode);
    }
}
