/*
 * Drives a light device over two channels, each served by its own background thread: HTTP
 * requests, and UDP datagrams to port 8668. sendCommand routes each command. HTTP-type commands,
 * and any LightMode sent while currentMode is null, go to the HTTP queue; everything else goes to
 * the UDP queue, after queued messages it supersedes are removed. HTTP replies come back through
 * callback, which parses them, updates connectState and versionInfo, sets currentMode from the
 * first LightMode reply, and reports to the validate callback or the observer. UDP read replies
 * are parsed by handleUdpResponse, which ignores them until currentMode is set. connectState,
 * mDisconnectCount and currentMode are shared by both threads and by callers.
 */
package com.solsara.lighting.control.http.control;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.solsara.lighting.LightDevice;
import com.solsara.lighting.control.AbstractLightController;
import com.solsara.lighting.control.LightRequestCallback;
import com.solsara.lighting.control.http.HttpRequestUtils;
import com.solsara.lighting.data.LightBaseData;
import com.solsara.lighting.data.LightMode;
import com.solsara.lighting.data.LightTempVolt;
import com.solsara.lighting.data.LightVersionInfo;
import com.solsara.lighting.data.config.LightCtrlMenuConfig;
import com.solsara.lighting.data.config.LightEffectConfig;
import com.solsara.lighting.data.config.LightEffectOptConfig;
import com.solsara.lighting.data.config.LightSysMenuConfig;
import com.solsara.lighting.utils.DataUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class HttpController implements
        AbstractLightController {
    private static final String TAG = "HttpController";
    /**
     * Byte count stripped from the front of each UDP response before parsing. The opcode is read
     * starting at offset 4 within this header.
     */
    public static final int UDP_HEADER_SIZE = 6;
    /**
     * Written by both worker threads, by callback, and by connect and disconnect; getConnectStatus
     * returns it.
     */
    int connectState = STATE_DISCONNECTED;
    AbstractLightController.DataObserver observer;
    private LightMode currentMode = null;
    private String host;


    private InetAddress serverAddr;

    private HandlerThread mWriteThread;
    private Handler mWriteHandler;
    private AbstractLightController.onConnectCallback connectCallback;
    private AbstractLightController.onValidateCallback validateCallback;
    /**
     * Monitor that paces the HTTP thread: it waits here after each request, and callback notifies
     * it when a reply or failure arrives.
     */
    private Object lock = new Object();
    private LightVersionInfo versionInfo;

    /**
     * Resolves host again and probes it with a 1000 ms timeout on the calling thread. Any
     * exception is logged and gives false.
     */
    public boolean isReachable() {
        try {
            return InetAddress.getByName(host).isReachable(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    public String getHost() {
        return host;
    }

    public LightVersionInfo getVersionInfo() {
        return versionInfo;
    }

    class commandinfo {
        byte[] data;
        String jsonstring;
        int type;
    }

    /**
     * Resolves host, opens one UDP socket and starts both worker threads. If resolution fails,
     * serverAddr stays null and the later UDP packets are built with it.
     */
    public HttpController(String host) {
        Log.d(TAG, "httpControler " + host + "created");
        this.host = host;

        try {
            serverAddr = InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            Log.e(TAG, "serverAddr error");
            e.printStackTrace();
        }
        // Field initializers run before this body, so udpSocket is null here and a new socket is
        // opened for each controller.
        if (udpSocket == null) {
            try {
                udpSocket = new DatagramSocket();
            } catch (SocketException e) {
                Log.e(TAG, "Socket error");
                e.printStackTrace();
            }
        }

        mWriteThread = new HandlerThread("HttpWriteThread");
        mWriteThread.start();
        // Each HTTP message carries "url" and "data" in its Bundle, as put there by sendCommand.
        // After the request is issued, the thread waits on lock for at most 2000 ms, so the next
        // queued request starts only after callback notifies or the timeout ends.
        mWriteHandler = new Handler(mWriteThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                Bundle bundle = message.getData();
                String url = bundle.getString("url");
                String data = bundle.getString("data");
                Log.d(TAG, "execute write url " + url + " data :" + data);
                HttpRequestUtils.HttpRequest(url, data, callback);
                synchronized (lock) {
                    try {
                        lock.wait(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }
        });

        mUdpWriteThread = new HandlerThread("UdpThread");
        mUdpWriteThread.start();
        // Runs UDP commands one at a time; msg.what is the command type and msg.obj is the object
        // for write types. Write commands are fire-and-forget, while read commands block for their
        // replies.
        mUdpWriteHandler = new Handler(mUdpWriteThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                byte[] data = getCommandData(msg);
                if (data == null) {
                    // getCommandData returns null for any type it has no case for; such messages
                    // are dropped here.
                    return false;
                }
                switch (msg.what) {
                    // write commands
                    case DataUtils.Light_CMD_WRITE_EFFECT:
                    case DataUtils.Light_CMD_WRITE_CONFIG:
                    case DataUtils.Light_CMD_WRITE_CTRL_MENU:
                    case DataUtils.Light_CMD_WRITE_SYS_MENU:
                        // needn't response
                        Log.d(TAG, " " + "TYPE_WRITE_UDP: start: " + msg.what);
                        // Send failures only mark the state disconnected; unlike reads, no
                        // callback is notified.
                        DatagramPacket dp = new DatagramPacket(data, data.length, serverAddr, UDP_PORT);
                        try {
                            udpSocket.send(dp);
                        } catch (IOException e) {
                            connectState = STATE_DISCONNECTED;
                            e.printStackTrace();
                        }
                        // Tries to receive a reply for 10 ms and discards it. A reply to the write
                        // that arrives in that window is consumed here, so the next read's receive
                        // does not take it. The timeout exception is ignored.
                        byte[] result = new byte[1024];
                        DatagramPacket dp1 = new DatagramPacket(result, result.length);
                        try {
                            // The socket timeout persists, which is why each read below sets 800
                            // ms again before receiving.
                            udpSocket.setSoTimeout(10);
                            udpSocket.receive(dp1);
                            Log.w(TAG, "we can read after write...");
                        } catch (IOException e) {
                        }
                        break;
                    // query commands
                    case DataUtils.Light_CMD_READ_CONFIG:
                    case DataUtils.Light_CMD_READ_EFFECT:
                    case DataUtils.Light_CMD_READ_CTRL_MENU:
                    case DataUtils.Light_CMD_READ_SYS_MENU:
                    case DataUtils.Light_CMD_READ_INFO_MENU:
                        if (data == null) {
                            return false;
                        }

                        DatagramPacket dp2 = new DatagramPacket(data, data.length, serverAddr, UDP_PORT);
                        try {
                            // A send failure reports the disconnect at once, without using the
                            // retry counter below.
                            udpSocket.send(dp2);
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.e(TAG, " TYPE_QUERY_UDP: send error  ");
                            udpSocket.disconnect();
                            connectState = STATE_DISCONNECTED;
                            if (connectCallback != null) {
                                connectCallback.onConnect(LightDevice.LIGHT_CONTROL_HTTP, STATE_DISCONNECTED);
                            }
                            return true;
                        }
                        try {
                            byte[] bytes = new byte[1024];
                            DatagramPacket dp3 = new DatagramPacket(bytes, bytes.length);
                            // The 800 ms timeout bounds how long a read blocks this thread and
                            // every UDP command queued behind it.
                            udpSocket.setSoTimeout(800);
                            udpSocket.receive(dp3);
                            handleUdpResponse(dp3);

                            // Effect and config reads expect two reply packets. If the second
                            // times out, the catch below counts a failure even though the first
                            // packet was handled and reset the counter.
                            if (msg.what == DataUtils.Light_CMD_READ_EFFECT || msg.what == DataUtils.Light_CMD_READ_CONFIG) {

                                // read a second response packet
                                byte[] bytes1 = new byte[1024];
                                DatagramPacket dp4 = new DatagramPacket(bytes1, bytes1.length);
                                udpSocket.setSoTimeout(800);
                                udpSocket.receive(dp4);
                                handleUdpResponse(dp4);
                            }

                        } catch (IOException e) {
                            Log.e(TAG, " UDP client has IOException error: ", e);
                            // Consecutive failures raise mDisconnectCount from 0 to 1, 2 and 3
                            // without reporting. The fourth finds it at 3 and reports a
                            // disconnect. Any reply of at least 6 bytes resets it to 0 in
                            // handleUdpResponse. The counter is not reset on disconnect, so each
                            // further failure reports again.
                            if (mDisconnectCount < 3) {
                                mDisconnectCount++;
                                Log.e(TAG, " mDisconnectCount is " + mDisconnectCount + " not disconnect the device!");
                            } else {
                                Log.e(TAG, " more than 2 count,disconnect the device!");
                                connectState = STATE_DISCONNECTED;
                                if (connectCallback != null) {
                                    connectCallback.onConnect(LightDevice.LIGHT_CONTROL_HTTP, STATE_DISCONNECTED);
                                }
                                return false;
                            }
                        }
                        break;
                }
                return true;
            }
        });

    }

    /**
     * Parses one UDP reply. Any packet of at least UDP_HEADER_SIZE bytes counts as proof of
     * connection, before its opcode is even checked. Example: a 20-byte packet has its opcode read
     * from the header, and its last 14 bytes are copied into res.
     */
    private void handleUdpResponse(DatagramPacket packet) {
        if (packet.getLength() < UDP_HEADER_SIZE) {
            Log.e(TAG, " UDP client not receive data");
            return;
        }
        connectState = STATE_CONNECTED;
        mDisconnectCount = 0;

        int opcode = DataUtils.getResponseOpcode(packet.getData(), 4);
        byte[] res = new byte[packet.getLength() - UDP_HEADER_SIZE];
        System.arraycopy(packet.getData(), UDP_HEADER_SIZE, res, 0, packet.getLength() - UDP_HEADER_SIZE);

        // currentMode is set only by the first LightMode parsed in callback.onFinished. Until
        // then, UDP replies update the connection state but are not parsed or reported.
        if (currentMode == null) {
            Log.e(TAG, " UDP client not SET baseMode");
            return;
        }
        if (opcode == UDP_READ_OPCODE) {
            // When the mode check passes, the same payload is also parsed as effect options, which
            // are attached to the mode's effect config.
            LightMode mode = LightMode.newInstance(res);
            if (mode.getMode() == "Effect") {
                LightEffectOptConfig optConfig = (LightEffectOptConfig) LightEffectOptConfig.newInstanceFromByteArray(res);
                if (optConfig != null) {
                    LightEffectConfig effectConfig = (LightEffectConfig) mode.getLightModeConfig();
                    if (currentMode == null) {
                        Log.e(TAG, "config not set SupportTintAndHue, currentMode is null");
                    }
                    effectConfig.setOpt(optConfig);
                }
            }
            // skip reporting while writes are pending
            if (observer != null && !mUdpWriteHandler.hasMessages(DataUtils.Light_CMD_WRITE_EFFECT) && !mUdpWriteHandler.hasMessages(DataUtils.Light_CMD_WRITE_CONFIG)) {
                // The reported switch value comes from currentMode, the HTTP-read mode, and
                // overrides the value parsed from the UDP payload.
                mode.setHost(host);
                if (currentMode != null) {
                    mode.setsw(currentMode.getSw());
                }
                observer.onDataReceived(mode);
            } else {
                Log.i(TAG, " there are write msg ,not report!  ");
            }
        } else if (opcode == UDP_READ_CTRL_MENU_OPCODE) {
            // The first payload byte is the menu id, matching the ids 0, 1 and 4 that
            // getCommandData puts in its menu read requests.
            if (res[0] == 0) {
                LightBaseData dataObj = LightCtrlMenuConfig.newInstanceFromByteArray(res);
                if (observer != null && !mUdpWriteHandler.hasMessages(DataUtils.Light_CMD_WRITE_CTRL_MENU) && dataObj != null) {
                    dataObj.setHost(host);
                    observer.onDataReceived(dataObj);
                }
            } else if (res[0] == 1) {
                LightBaseData dataObj = LightSysMenuConfig.newInstanceFromByteArray(res);
                if (observer != null && !mUdpWriteHandler.hasMessages(DataUtils.Light_CMD_WRITE_SYS_MENU) && dataObj != null) {
                    dataObj.setHost(host);
                    observer.onDataReceived(dataObj);
                }
            } else if (res[0] == 4) {
                // Temperature/voltage data is reported even while writes are queued, since no
                // write command targets it.
                LightBaseData dataObj = LightTempVolt.newInstanceFromByteArray(res);
                if (observer != null && dataObj != null) {
                    dataObj.setHost(host);
                    observer.onDataReceived(dataObj);
                }
            } else {
                Log.e(TAG, " TYPE_QUERY_UDP:  not handle response menu id " + res[0]);
            }
        } else if (opcode == UDP_READ_CTRL_READ_EXTEND_OPCODE) {
            // These opcodes still count toward the connected state above, but their payload is not
            // parsed.
            Log.i(TAG, " Not handle CTRL_READ_EXTEND resonse!!!");

        } else if (opcode == UDP_READ_CTRL_READ_MODE_OPCODE || opcode == UDP_READ_CTRL_NAME_UPDATE_OPCODE) {
            Log.i(TAG, " Not handle read special mode resonse!!!");
        }
    }

    /**
     * Receives HTTP replies for requests made on the write thread. It decides whether a reply goes
     * to a pending validate callback or to the observer, and it ends the thread's wait on lock.
     */
    LightRequestCallback callback = new LightRequestCallback() {
        @Override
        public void onStart() {

        }

        @Override
        public void onFailed() {
            // With a validation pending, the failure is reported only as a null result and the
            // method returns before notifying lock, so the write thread waits the full 2000 ms.
            // Otherwise the connect callback and the observer are both told of the disconnect.
            connectState = STATE_DISCONNECTED;
            Log.i(TAG, host + " " + "OnFailed ");

            if (validateCallback != null) {
                validateCallback.onValidate(null);
                validateCallback = null;
                return;
            } else {
                if (connectCallback != null) {
                    connectCallback.onConnect(LightDevice.LIGHT_CONTROL_HTTP, STATE_DISCONNECTED);
                }
                if (observer != null) {
                    //notify App disconnectState
                    observer.onConnectionStateChange(false);
                }
            }

            synchronized (lock) {
                lock.notify();
            }
        }

        @Override
        public void onFinished(String json) {
            Log.i(TAG, "http feedback: " + host + " " + json + " set status to connected");

            // Replies longer than 750 characters that contain the key are cut right after it and
            // closed with a fixed suffix before parsing. Example: with the 12-character key at
            // index 600 of a 900-character reply, the first 612 characters are kept and the suffix
            // is appended.
            if (json != null && json.length() > 750) {
                String key = "{\"k\":25,\"v\":";
                if (json.contains(key)) {
                    int i = json.indexOf(key);
                    if (i != -1) {
                        json = json.substring(0, i + key.length());
                    }
                    json += "\"Pixel Demo\"}]}}";
                }
            }
            // The result may be null if the reply cannot be parsed; it is also stored as
            // versionInfo when it parses as version info.
            LightBaseData data = LightBaseData.newInstanceFromString(json);
            if (data instanceof LightVersionInfo) {
                versionInfo = (LightVersionInfo) data;
            }
            // The connect callback hears STATE_CONNECTED only on the move from CONNECTING, so once
            // per connect call; the failure counter is reset only on that move as well.
            if (connectState == STATE_CONNECTING) {
                connectState = STATE_CONNECTED;
                mDisconnectCount = 0;

                if (connectCallback != null) {
                    connectCallback.onConnect(LightDevice.LIGHT_CONTROL_HTTP, STATE_CONNECTED);
                }

            } else {
                connectState = STATE_CONNECTED;
            }

            // Setting currentMode switches later LightMode commands from HTTP to UDP in
            // sendCommand and lets handleUdpResponse parse replies.
            if (currentMode == null && data instanceof LightMode) {
                currentMode = (LightMode) data;
            }
            // A pending validation takes this reply instead of the observer and is cleared. It
            // receives versionInfo, which may be from an earlier reply or null if no version info
            // has parsed yet.
            if (validateCallback != null) {
                if (validateCallback != null) {
                    validateCallback.onValidate(versionInfo);
                    validateCallback = null;
                }
            } else if (observer != null) {
                if (data == null) {
                    Log.e(TAG, " could  not parse the feedback");
                    observer.onError(-1);
                } else {
                    data.setHost(host);
                    observer.onDataReceived(data);
                }
            }
            synchronized (lock) {
                lock.notify();
            }
        }
    };

    @Override
    public void connect(AbstractLightController.onConnectCallback callback) {
        connectCallback = callback;

        connectState = STATE_CONNECTING;

        connectCallback.onConnect(LightDevice.LIGHT_CONTROL_HTTP, STATE_CONNECTING);
        Log.e(TAG, "start connect !");
        sendCommand(new LightMode());
    }

    @Override
    public void disconnect() {
        connectState = STATE_DISCONNECTED;
        this.currentMode = null;
        Log.e(TAG, "http controller is set to disconnected ");
    }

    @Override
    public void validate(AbstractLightController.onValidateCallback callback) {
        sendCommand(new LightVersionInfo());
        validateCallback = callback;
    }


    private final int UDP_PORT = 8668;
    private HandlerThread mUdpWriteThread;
    private Handler mUdpWriteHandler;
    private DatagramSocket udpSocket = null;

    /**
     * The same read opcode is used in outgoing read headers and matched against incoming reply
     * opcodes.
     */
    private final int UDP_WRITE_OPCODE = 0x8000;
    private final int UDP_READ_OPCODE = 0x8001;
    private final int UDP_WRITE_CTRL_MENU_OPCODE = 0x8002;
    private final int UDP_READ_CTRL_MENU_OPCODE = 0x8003;
    private final int UDP_READ_CTRL_READ_MODE_OPCODE = 0x8004;
    private final int UDP_READ_CTRL_READ_EXTEND_OPCODE = 0x8005;
    private final int UDP_READ_CTRL_NAME_UPDATE_OPCODE = 0x8006;

    private Handler mReadHandler;
    private HandlerThread mReadThread;
    private final int DISCONNECT_MAX_COUNT = 3;
    private int mDisconnectCount = 0;

    @Override
    public String toString() {
        return String.format("HttpController ip %s ", host);
    }

    /**
     * Builds the UDP packet for a UDP message. Read types use fixed request payloads, while write
     * types export msg.obj, which sendCommand must have set. A device address of 0 selects the
     * local header variant; other addresses use the normal one.
     */
    public byte[] getCommandData(Message msg) {
        switch (msg.what) {
            case DataUtils.Light_CMD_READ_CONFIG:
                // Config and effect reads send the same request; both receive two reply packets in
                // the UDP handler.
                return DataUtils.addUdpHeader(DataUtils.getReadModeConfigCmd((byte) 0xFF), UDP_READ_OPCODE);
            case DataUtils.Light_CMD_WRITE_CONFIG:
                LightMode lightMode = (LightMode) msg.obj;
                byte[] modeData = lightMode.exportToBLeArray();
                return lightMode.getDeviceAddr() == 0 ? DataUtils.addUdpHeaderLocal(modeData, UDP_WRITE_OPCODE) : DataUtils.addUdpHeader(modeData, UDP_WRITE_OPCODE);
            case DataUtils.Light_CMD_READ_EFFECT:
                return DataUtils.addUdpHeader(DataUtils.getReadModeConfigCmd((byte) 0xFF), UDP_READ_OPCODE);
            case DataUtils.Light_CMD_WRITE_EFFECT:
                LightEffectOptConfig optConfig = (LightEffectOptConfig) msg.obj;
                byte[] optData = optConfig.exportToBLeArray();
                return optConfig.getDeviceAddr() == 0 ? DataUtils.addUdpHeaderLocal(optData, UDP_WRITE_OPCODE) : DataUtils.addUdpHeader(optData, UDP_WRITE_OPCODE);
            case DataUtils.Light_CMD_READ_CTRL_MENU:
                return DataUtils.addUdpHeader(DataUtils.getUDPReadMenuCmd(0), UDP_READ_CTRL_MENU_OPCODE);
            case DataUtils.Light_CMD_WRITE_CTRL_MENU:
                LightCtrlMenuConfig ctrlMenuConfig = (LightCtrlMenuConfig) msg.obj;
                byte[] ctrlMenuData = ctrlMenuConfig.exportToBLeArray();
                return ctrlMenuConfig.getDeviceAddr() == 0 ? DataUtils.addUdpHeaderLocal(ctrlMenuData, UDP_WRITE_CTRL_MENU_OPCODE) : DataUtils.addUdpHeader(ctrlMenuData, UDP_WRITE_CTRL_MENU_OPCODE);
            case DataUtils.Light_CMD_READ_SYS_MENU:
                return DataUtils.addUdpHeader(DataUtils.getUDPReadMenuCmd(1), UDP_READ_CTRL_MENU_OPCODE);
            case DataUtils.Light_CMD_WRITE_SYS_MENU:
                LightSysMenuConfig sysMenuConfig = (LightSysMenuConfig) msg.obj;
                byte[] sysMenuData = sysMenuConfig.exportToBLeArray();
                // System-menu writes use the same opcode as control-menu writes; the exported data
                // is what tells them apart.
                return sysMenuConfig.getDeviceAddr() == 0 ? DataUtils.addUdpHeaderLocal(sysMenuData, UDP_WRITE_CTRL_MENU_OPCODE) : DataUtils.addUdpHeader(sysMenuData, UDP_WRITE_CTRL_MENU_OPCODE);
            case DataUtils.Light_CMD_READ_INFO_MENU:
                return DataUtils.addUdpHeader(DataUtils.getUDPReadMenuCmd(4), UDP_READ_CTRL_MENU_OPCODE);
            default:
                return null;
        }
    }

    @Override
    public void sendCommand(LightBaseData obj) {
        // Returns without sending for invalid types. Example: a LightMode sent before the first
        // mode reply goes over HTTP, while a later one with a UDP type goes to the UDP queue.
        int type = obj.getCommandType();
        if (type == DataUtils.Light_CMD_INVALID) {
            Log.e(TAG, "unhandle command, type eror ");
            return;
        }
        // validation and the first mode read go over HTTP
        boolean useWriteHandler = (obj instanceof LightMode) && currentMode == null;
        if (type == DataUtils.Light_CMD_HTTP) {
            useWriteHandler = true;
        }
        if (!useWriteHandler) {
            Message message = Message.obtain(mUdpWriteHandler, type);
            switch (type) {
                // A new write removes its queued predecessor and any queued effect or config read.
                // Example: with WRITE_EFFECT(a) and READ_EFFECT queued, sending WRITE_EFFECT(b)
                // leaves only b, so a stale read cannot report state that b overwrites.
                case DataUtils.Light_CMD_WRITE_EFFECT:
                case DataUtils.Light_CMD_WRITE_CONFIG:
                    mUdpWriteHandler.removeMessages(type);
                    mUdpWriteHandler.removeMessages(DataUtils.Light_CMD_READ_EFFECT);
                    mUdpWriteHandler.removeMessages(DataUtils.Light_CMD_READ_CONFIG);
                    message.obj = obj;
                    break;
                // Repeated reads coalesce into one queued message.
                case DataUtils.Light_CMD_READ_CONFIG:
                case DataUtils.Light_CMD_READ_EFFECT:
                    mUdpWriteHandler.removeMessages(type);
                    break;
                case DataUtils.Light_CMD_WRITE_CTRL_MENU:
                    mUdpWriteHandler.removeMessages(DataUtils.Light_CMD_READ_EFFECT);
                    mUdpWriteHandler.removeMessages(DataUtils.Light_CMD_READ_CONFIG);
                    mUdpWriteHandler.removeMessages(DataUtils.Light_CMD_READ_CTRL_MENU);
                    mUdpWriteHandler.removeMessages(type);
                    message.obj = obj;
                    break;
                case DataUtils.Light_CMD_READ_CTRL_MENU:
                case DataUtils.Light_CMD_READ_SYS_MENU:
                case DataUtils.Light_CMD_READ_INFO_MENU:
                    mUdpWriteHandler.removeMessages(DataUtils.Light_CMD_READ_EFFECT);
                    mUdpWriteHandler.removeMessages(DataUtils.Light_CMD_READ_CONFIG);
                    mUdpWriteHandler.removeMessages(type);
                    break;
                case DataUtils.Light_CMD_WRITE_SYS_MENU:
                    mUdpWriteHandler.removeMessages(DataUtils.Light_CMD_READ_SYS_MENU);
                    mUdpWriteHandler.removeMessages(DataUtils.Light_CMD_READ_EFFECT);
                    mUdpWriteHandler.removeMessages(DataUtils.Light_CMD_READ_CONFIG);
                    mUdpWriteHandler.removeMessages(type);
                    message.obj = obj;
                    break;
                default:
                    break;
            }
            mUdpWriteHandler.sendMessage(message);

        } else {
            // The HTTP request targets the object's path on host and carries its JSON as data. Any
            // queued message of the same type is replaced, so only the latest one is sent.
            Message message = Message.obtain(mWriteHandler, type);
            Bundle data = new Bundle();
            String path = obj.getReadHttpPath();
            String url = "http://" + host + path;
            data.putString("url", url);
            String json = obj.getJsonString();
            data.putString("data", json);
            Log.i(TAG, "HTTP comand url: " + url + " data: ");
            message.setData(data);
            mWriteHandler.removeMessages(type);
            mWriteHandler.sendMessage(message);
        }
    }


    @Override
    public void registerDataObserver(AbstractLightController.DataObserver observer) {
        this.observer = observer;
    }

    @Override
    public int getConnectStatus() {
        return connectState;
    }
}
