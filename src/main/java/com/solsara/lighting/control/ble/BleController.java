/*
 * Drives one Bluetooth LE light over GATT and turns LightBaseData commands into framed writes,
 * then turns the device's notifications back into LightBaseData for a registered observer.
 * Connecting goes through connectGatt, InnerGattCallback and service discovery, with retries,
 * before currentState becomes connected. sendCommand only queues a message on a private
 * HandlerThread; that thread builds each frame (control byte, sequence, length, optional CRC and
 * AES) and blocks on a shared lock until onCharacteristicWrite wakes it. Incoming fragments gather
 * in mNotifyData, are parsed by opcode or as text, and are filtered against the queued writes kept
 * in writeMsg. connect(callback) must run before sendCommand, because it sets connectCallback and
 * starts the write thread that every queued or delayed message needs.
 */
package com.solsara.lighting.control.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.solsara.lighting.LightDevice;
import com.solsara.lighting.control.AbstractLightController;
import com.solsara.lighting.data.LightBaseData;
import com.solsara.lighting.data.LightClearGroupDevice;
import com.solsara.lighting.data.LightConnectedDevicesInfo;
import com.solsara.lighting.data.LightDeviceBasicInfo;
import com.solsara.lighting.data.LightGroupSyncData;
import com.solsara.lighting.data.LightGroupingDevices;
import com.solsara.lighting.data.LightMode;
import com.solsara.lighting.data.LightRemoveDevice;
import com.solsara.lighting.data.LightResetNetwork;
import com.solsara.lighting.data.LightSafeAccess;
import com.solsara.lighting.data.LightTempVolt;
import com.solsara.lighting.data.LightWiFiSetting;
import com.solsara.lighting.data.config.LightCtrlMenuConfig;
import com.solsara.lighting.data.config.LightEffectOptConfig;
import com.solsara.lighting.data.config.LightSysMenuConfig;
import com.solsara.lighting.utils.BlufiAES;
import com.solsara.lighting.utils.BlufiCRC;
import com.solsara.lighting.utils.DataUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * One controller serves one BluetoothDevice. Its state is touched from three threads: the
 * caller's, the GATT callback thread and BleWriteThread.
 */
public class BleController implements AbstractLightController {
    private static final String TAG = "BleController";

    /**
     * Guards writeMsg for addWriteType, removeWriteType and isWriteEmpty, which run on the
     * caller's thread and on the write thread.
     */
    Object writeMsgLock;
    volatile int writeMsgCount;

    /**
     * Receives GATT events for the current connection. It moves currentState from CONNECTING to
     * CONNECTED or DISCONNECTED, releases the writer waiting on lock and passes notifications to
     * the parser.
     */
    private class InnerGattCallback extends BluetoothGattCallback {

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            Log.i(TAG, " onConnectionStateChange status is "+status +"new status is "+ newState+" name is"+ gatt.getDevice().getName()+"gatt status "+manager.getConnectionState(mDevice,BluetoothProfile.GATT) + " mDeviceName is " + mDeviceName);
            // A failed status skips this block and goes to the retry branch below; a success
            // status is split into connected and disconnected cases.
            if(status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // The stack can report connected while BluetoothManager does not yet agree.
                    // During a connect attempt the 2-second discovery timeout is armed, and its
                    // handler calls retryConnect. In any other state the event is ignored.
                    if( manager.getConnectionState(mDevice,BluetoothProfile.GATT) !=  BluetoothProfile.STATE_CONNECTED ) {
                        if(currentState == BluetoothProfile.STATE_CONNECTING) {
                            Log.e(TAG, "manager.getConnectionState is not connect, retry");
                            sendDelayMsg(DataUtils.Light_CMD_DISCOVERY_TIME_OUT,null);
                        } else {
                            Log.e(TAG, "manager.getConnectionState is not connect, mdevice "+mDeviceName+ " currentState "+currentState+" not continue");
                        }
                        return;
                    }

                    // High priority asks for a shorter connection interval. onConnectionUpdated
                    // then reports the interval that was granted, and that value sets the pacing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                    }

                    Log.i(TAG, "start discover service");
                    // The state stays CONNECTING until onServicesDiscovered finds the light
                    // service, so isConnected keeps rejecting writes until then.
                    currentState = BluetoothProfile.STATE_CONNECTING;

                    gatt.discoverServices();

                    // retry the connection if service discovery does not finish in time
                    sendDelayMsg(DataUtils.Light_CMD_DISCOVERY_TIME_OUT,null);

                }  else  {
                    // A clean disconnect from the remote side or the stack: the GATT client is
                    // released and the owner is told, so a later connect() opens a new client.
                    Log.e(TAG, "onConnectionStateChange connection close");
                    if( mGatt != null) {
                        mGatt.disconnect();
                        mGatt.close();
                        mGatt = null;
                    }
                    if (connectCallback != null) {
                        currentState = BluetoothProfile.STATE_DISCONNECTED;
                        connectCallback.onConnect(LightDevice.LIGHT_CONTROL_BT, BluetoothGatt.STATE_DISCONNECTED);
                    }
                    currentState = BluetoothProfile.STATE_DISCONNECTED;
                }
            }else if((status ==  ConnectionErrorCode || currentState == BluetoothProfile.STATE_CONNECTING)
                    && ConnectionRetryCount < ConnectionRetryMaxCount) {
                Log.w(TAG, "onConnectionStateChange status is 133, retry "+ConnectionRetryCount+" name is"+ gatt.getDevice().getName());
                ConnectionRetryCount++;
                retryConnect();
            } else {
                // Retries are used up, or the failure came outside a connect attempt. The count is
                // reset so a later connect starts with three fresh retries.
                ConnectionRetryCount = 0;
                if (connectCallback != null) {
                    currentState = BluetoothProfile.STATE_DISCONNECTED;
                    connectCallback.onConnect(LightDevice.LIGHT_CONTROL_BT, BluetoothGatt.STATE_DISCONNECTED);
                }
                if( mGatt != null ) {
                    Log.e(TAG, "connection close");
                    if( mGatt != null ) {
                        mGatt.disconnect();
                        mGatt.close();
                    }
                    mGatt = null;
                }
                currentState = BluetoothProfile.STATE_DISCONNECTED;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {

                BluetoothGattService lightService = gatt.getService(UUID_LIGHT_SERVICE);
                // Discovery can finish more than once for a link (after a retryConnect, for
                // example). Once the link is marked connected, later results are ignored so the
                // characteristics and callback are not set again.
                if (currentState == BluetoothProfile.STATE_CONNECTED) {
                    Log.e(TAG, "onServicesDiscovered but STATE_CONNECTED, do nothing");
                    return;
                }

                // Without the light service the link is useless. The discovery timeout is
                // re-armed, so retryConnect runs about 2 seconds later.
                if (lightService == null) {
                    Log.e(TAG, "onServicesDiscovered service null ");
                    sendDelayMsg(DataUtils.Light_CMD_DISCOVERY_TIME_OUT,null);
                    return;
                }
                // Discovery worked, so the timeout armed in onConnectionStateChange must not
                // reconnect a good link.
                removeDelayMsg(DataUtils.Light_CMD_DISCOVERY_TIME_OUT);

                BluetoothGattCharacteristic wchar = lightService.getCharacteristic(UUID_LIGHT_PASS_THROUGH_WRITE);
                BluetoothGattCharacteristic nchar = lightService.getCharacteristic(UUID_LIGHT_PASS_THROUGH_NOTIFY);
                // Turns on local delivery of ff02 changes to onCharacteristicChanged, where the
                // framed responses arrive.
                if( nchar != null)
                    gatt.setCharacteristicNotification(nchar, true);

                BluetoothGattCharacteristic wfchar = lightService.getCharacteristic(UUID_LIGHT_ATTR_WRITE);
                BluetoothGattCharacteristic ffchar = lightService.getCharacteristic(UUID_LIGHT_ATTR_READ);

                if( ffchar != null )
                    gatt.setCharacteristicNotification(ffchar, true);

                // Any of these can be null if the device lacks that characteristic; gattWrite and
                // readDetailLocalConfigFromFF04 check for null before use.
                mWriteChar = wchar;
                mNotifyChar = nchar;
                mAttrWriteChar = wfchar;
                mAttrReadChar = ffchar;
                // From here isConnected is true and sendCommand accepts every command type.
                currentState = BluetoothProfile.STATE_CONNECTED;
                mDisconnectcount = 0;

                // connectCallback is called without a null check, so connect(callback) must have
                // set it first.
                connectCallback.onConnect(LightDevice.LIGHT_CONTROL_BT, BluetoothGatt.STATE_CONNECTED);
            } else {
                // A failed discovery does not retry. It closes the client and reports a
                // disconnect.
                Log.e(TAG, "onServicesDiscovered status not success ");
                if( mGatt != null ) {
                    mGatt.disconnect();
                    mGatt.close();
                    mGatt = null;
                }
                currentState = BluetoothProfile.STATE_DISCONNECTED;
                connectCallback.onConnect(LightDevice.LIGHT_CONTROL_BT, BluetoothGatt.STATE_DISCONNECTED);
            }
        }

        @Override
        public void onServiceChanged(BluetoothGatt gatt) {
            Log.i(TAG, "onServiceChanged ");
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        }

        /**
         * Keeps mbleCommandInterval at least as long as the granted connection interval and never
         * shortens it. Example: interval 24 gives 30 ms, which replaces 10; a later interval of 16
         * gives 20 ms, which is below 30, so 30 stays.
         */
        public void onConnectionUpdated(BluetoothGatt gatt, int interval, int latency, int timeout, int status) {
            Log.i(TAG, "onConnectionUpdated status "+status);
            if( status == BluetoothGatt.GATT_SUCCESS ) {
                // connection interval is given in units of 1.25 ms
                mbleCommandInterval = (1.25*interval) > mbleCommandInterval ?(int)Math.ceil((1.25*interval)) : mbleCommandInterval;
                Log.i(TAG, "mbleCommandInterval is "+mbleCommandInterval);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                int status) {
            // A completed write on either write characteristic wakes the thread blocked on lock,
            // whether the write failed or not. It also stamps mLastSendTime, which the write
            // handler uses to space commands apart.
            if (characteristic.equals(mWriteChar) || characteristic.equals(mAttrWriteChar)) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Log.e(TAG, "onCharacteristicWrite: status=" + status);
                }
                synchronized (lock) {
                    lock.notify();
                    mLastSendTime = System.currentTimeMillis();
                }
            } else {
                Log.w(TAG, "onCharacteristicWrite: uuid error" + status + "UUID:" + characteristic.getUuid());
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                int status) {
            // Results of readDetailLocalConfigFromFF04 come back here, not through notifications.
            if (characteristic.equals(mAttrReadChar)) {
                byte[] data = characteristic.getValue();
                handleLocalFF04ReadResponse(data);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Only ff02 carries framed responses. Every frame, even a bad one, clears the read
            // timeout and the read-failure count.
            if (characteristic.equals(mNotifyChar)) {
                removeDelayMsg(DataUtils.Light_CMD_TIME_OUT);
                ReadConfigFailCount = 0;
                // One buffer gathers the fragments of a message over several notifications. It is
                // created on the first fragment and dropped only once the message is complete.
                if (mNotifyData == null) {
                    mNotifyData = new BleNotifyData();
                }
                byte[] data = characteristic.getValue();

                // A negative result is an error and the buffer stays as it is; NotifyHasFrag means
                // more fragments are coming; NotifyComplete means the message is whole.
                int err = parseNotification(data, mNotifyData);

                if (err < 0) {
                    Log.w(TAG, "onCharacteristicChanged:=parseNotification error:");
                } else if (err == NotifyComplete) { //parse complete
                    mDisconnectcount = 0;
                    ByteBuffer buffer = ByteBuffer.wrap(mNotifyData.getDataArray());
                    String string = UTF_8.decode(buffer).toString();
                    handleBleNotifyData(mNotifyData);
                    // Clearing the buffer makes the next notification start a new message rather
                    // than adding to this one.
                    mNotifyData = null;
                }
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        }
    }


    /**
     * AES Transformation type
     */
    private static final String AES_TRANSFORMATION = "AES/CFB/NoPadding";

    /**
     * Result codes of parseNotification: zero is complete, one means more fragments are coming,
     * and negatives are errors. parseNotification can also return -100 when the copy fails, and
     * the caller treats that like any other negative.
     */
    public final static int NotifyNull = -1;
    public final static int NotifyComplete = 0;
    public final static int NotifyHasFrag = 1;
    public final static int NotifyInvalidLength = -2;
    public final static int NotifyInvalidSequence = -3;
    public final static int NotifyInvalidChecksum = -4;
    public final static int NotifyError = -5;

    /**
     * Light service 0xffaf in the Bluetooth base UUID. ff01 takes framed commands, ff02 notifies
     * framed responses, ff03 is only matched for write completions, and ff04 is read for the local
     * mode.
     */
    private static final UUID UUID_LIGHT_SERVICE          = UUID.fromString("0000ffaf-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_LIGHT_PASS_THROUGH_WRITE = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_LIGHT_PASS_THROUGH_NOTIFY = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_LIGHT_ATTR_WRITE = UUID.fromString("0000ff03-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_LIGHT_ATTR_READ = UUID.fromString("0000ff04-0000-1000-8000-00805f9b34fb");


    /**
     * Written by the GATT callback thread and reset by connect(), so it is volatile.
     */
    private volatile BleNotifyData mNotifyData;

    /**
     * Direction bit for the frame control byte; outgoing frames always use DIRECTION_OUTPUT.
     */
    public final static int DIRECTION_OUTPUT = 0;
    public final static int DIRECTION_INPUT = 1;

    /**
     * Every frame starts with frame control, sequence and data length, one byte each.
     */
    private static final int PACKAGE_HEADER_LENGTH = 3;

    /**
     * Counts consecutive ff04 reads that could not be parsed. It is reset by successful discovery,
     * by a complete notification and by a good ff04 read.
     */
    int mDisconnectcount = 0;
    private int ConnectionRetryCount = 0;
    private int ReadConfigFailCount = 0;
    private final int ConnectionRetryMaxCount = 3;
    /**
     * The status 0x85 (133) is treated as a retryable connect failure, along with any failure
     * during CONNECTING.
     */
    private final int ConnectionErrorCode = 0x85;
    /**
     * Non-null from connectGatt until close; getConnectStatus reports disconnected while it is
     * null.
     */
    BluetoothGatt mGatt;
    private Context mContext;
    private BluetoothDevice mDevice;
    private BluetoothGattCharacteristic mNotifyChar;
    private BluetoothGattCharacteristic mWriteChar;
    private BluetoothGattCharacteristic mAttrWriteChar;
    private BluetoothGattCharacteristic mAttrReadChar;
    private BluetoothGattCallback mInnerGattCallback;

    AbstractLightController.DataObserver dataObserver;
    onConnectCallback connectCallback;
    onValidateCallback validateCallback;
    /**
     * Maximum bytes per GATT write. It stays 20 here, which fits the default 23-byte ATT MTU minus
     * its 3-byte header, and postContainData sizes fragments from it.
     */
    private int mPackageLengthLimit = 20;
    BluetoothManager manager;
    /**
     * The controller's own link state (DISCONNECTED, CONNECTING or CONNECTED). isConnected and
     * getConnectStatus read it.
     */
    private int currentState;
    private AtomicInteger mConnectState = new AtomicInteger(BluetoothProfile.STATE_DISCONNECTED);

    /**
     * Set only by writeCommandWithJson from a LightWiFiSetting. It is used to encrypt outgoing
     * frames and to decrypt incoming frames that have the encrypted flag.
     */
    private byte[] mAESKey;
    /**
     * Milliseconds to sleep between fragments. Plus 400 ms, it is also the minimum gap after each
     * handled command. onConnectionUpdated can raise it.
     */
    private int mbleCommandInterval = 10;
    /**
     * Starts at -1 so the first generateSendSequence call gives sequence 0.
     */
    private AtomicInteger mSendSequence;
    private AtomicInteger mReadSequence;
    private static final int DISCONNECT_MAX_COUNT = 3;

    /**
     * A single looper thread runs every queued command, so frames of different commands never
     * interleave on the link.
     */
    private Handler mWriteHandler;
    private HandlerThread mWriteThread;

    String mDeviceName;

    /**
     * Time of the last write completion, used to pace consecutive commands in
     * writeHandlerCallback.
     */
    private long mLastSendTime;
    /**
     * While non-null, its UTF-8 bytes seed the CRC of every checksummed frame in both directions,
     * and config reads and writes go through ff01. It is set by a SAFE_ACCESS command and cleared
     * when the device answers with error code 6 or 2.
     */
    String PinCodeString = null;
    byte[] PinCodeBytes = null;
    boolean sendbasemode = false;
    private byte lastAddr = -1;

    /**
     * Only caches the device, its name and BluetoothManager. No GATT connection or write thread
     * exists until connect() runs.
     */
    public BleController(Context context, BluetoothDevice bleDevice) {
        mContext = context;
        mDevice = bleDevice;
        mDeviceName = bleDevice.getName();
        manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mInnerGattCallback = new InnerGattCallback();
        mSendSequence = new AtomicInteger(-1);
        mReadSequence = new AtomicInteger(-1);
        mLastSendTime = System.currentTimeMillis( );
        currentState = BluetoothGatt.STATE_DISCONNECTED;
        mDisconnectcount = 0;

        writeMsg = new HashSet<Integer>();
        writeMsgLock = new Object();
        writeMsgCount = 0;
    }

    @Override public String toString() {
        return String.format("Ble %s", mDevice.getName());
    }

    /**
     * Closes the previous client before opening a new one, so callbacks from the old client stop.
     * It uses a direct connection (autoConnect false) and forces the LE transport from Android M
     * on. It can run on the GATT callback thread or on the write thread.
     */
    private void retryConnect() {
        if (mGatt != null) {
            mGatt.close();
        }
        mGatt = null;
        currentState = BluetoothProfile.STATE_CONNECTING;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            mGatt = mDevice.connectGatt(mContext, false, mInnerGattCallback, BluetoothDevice.TRANSPORT_LE);
        else
            mGatt = mDevice.connectGatt(mContext, false, mInnerGattCallback);
    }

    /**
     * Synchronized with disconnect() so the write thread and mGatt are not torn down while they
     * are being rebuilt.
     */
    public synchronized boolean connect() {
        // Quitting the old looper drops any commands still queued from the previous link before a
        // new write thread starts.
        if(mWriteThread != null) {
            mWriteHandler.getLooper().quit();
            mWriteThread = null;
        }
        mWriteThread = new HandlerThread("BleWriteThread");
        mWriteThread.start();
        mWriteHandler = new Handler(mWriteThread.getLooper(),writeHandlerCallback);
        // a message the last link cut off would swallow the first one of this link
        mNotifyData = null;

        Log.i(TAG,"bel controller start connect device "+ mDeviceName);

        // If a client still exists and reports connected, connected is reported at once and no new
        // connection is opened.
        if( mGatt != null) {
            Log.e(TAG, "ble controller reconnect device, mGatt is not null ");
            if(getConnectStatus() == BluetoothGatt.STATE_CONNECTED){
                currentState = BluetoothProfile.STATE_CONNECTED;
                mDisconnectcount = 0;
                connectCallback.onConnect(LightDevice.LIGHT_CONTROL_BT, BluetoothGatt.STATE_CONNECTED);
                return true;
            }
        }

        // A connect is already running; a second connectGatt would open a parallel client.
        if( currentState == BluetoothProfile.STATE_CONNECTING) {
            return true;
        }

        currentState = BluetoothProfile.STATE_CONNECTING;
        // connectCallback must already be set by connect(callback), because it is called here
        // without a check.
        connectCallback.onConnect(LightDevice.LIGHT_CONTROL_BT, BluetoothGatt.STATE_CONNECTING);

         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
             mGatt = mDevice.connectGatt(mContext, false, mInnerGattCallback, BluetoothDevice.TRANSPORT_LE);
         } else {
             mGatt = mDevice.connectGatt(mContext, false, mInnerGattCallback);
         }
        // connectGatt returns null when the client cannot be created, and that is the only case
        // where this returns false.
        if(mGatt == null) {
            Log.e(TAG, "null connect result ");
            return false;
        }
        return true;
    }

    public boolean isAdapterEnabled() { return manager.getAdapter().isEnabled();}

    /**
     * Resets the retry budget and stores the callback. If a client already exists, nothing is
     * opened and nothing is reported.
     */
    @Override
    public void connect(AbstractLightController.onConnectCallback callback) {
        Log.i(TAG, "start connect ");
        ConnectionRetryCount = 0;
        connectCallback = callback;
        if(mGatt == null) {
            connect();
        }
    }

    /**
     * No exchange happens over BLE: the callback is called at once with null.
     */
    @Override
    public void validate(AbstractLightController.onValidateCallback callback) {
        validateCallback = callback;
        validateCallback.onValidate(null);
    }

    /**
     * Also runs from handleLocalFF04ReadResponse on the GATT callback thread. Being synchronized
     * keeps it from overlapping connect().
     */
    @Override
    public synchronized void disconnect() {
        Log.w(TAG, "disconnect device mDevice is "+mDeviceName);
        // Marking the link disconnected first makes any gattWrite still running on the write
        // thread return false.
        currentState = BluetoothProfile.STATE_DISCONNECTED;

        // Removing the messages and quitting the looper throws away every queued command, delayed
        // timeouts included.
        if(mWriteThread !=null) {
            mWriteHandler.removeCallbacksAndMessages(null);
            mWriteHandler.getLooper().quit();
            mWriteThread = null;

        }

        // With the callback cleared, reporting again needs a new connect(callback).
        connectCallback = null;

        mNotifyChar = null;
        mWriteChar = null;
        mAttrWriteChar = null;
        mAttrReadChar = null;

        if (mGatt != null) {
            mGatt.disconnect();
            mGatt.close();
            mGatt = null;
        }

        ConnectionRetryCount = 0;
        // Clears the first-response markers used by needUpdateByLightDataType, so the next link
        // lets a first mode and first effect through again.
        firstOptConfig = null;
        firstMode = null;

        Log.w(TAG, "disconnect end device mDevice is "+mDeviceName);
    }

    /**
     * Two lowercase hex digits per byte. Example: bytes 0x0A and 0xFF give "0aff".
     */
    private String toHex(byte[] array) {
        StringBuilder sb = new StringBuilder();
        for (byte b : array) {
            String str = Integer.toHexString(b & 0xFF);
            if (str.length() == 1) {
                sb.append("0");
            }
            sb.append(str);
        }
        return sb.toString();
    }

    /**
     * The masked result stays in 0..255, matching the one-byte sequence field. Example: after 255
     * the counter reaches 256 and the mask gives 0.
     */
    private int generateSendSequence() {
        return mSendSequence.incrementAndGet() & 0xff;
    }

    private boolean isConnected() {
        return currentState == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * Returns false only when the link is not connected. When connected it returns true even if no
     * characteristic or client was there to write to, and the result of writeCharacteristic is not
     * checked.
     */
    private boolean gattWrite(byte[] data) {
        if( !isConnected() ) {
            return false;
        }

        if(mWriteChar != null && mGatt != null) {
            mWriteChar.setValue(data);
            mGatt.writeCharacteristic(mWriteChar);
        }

        return true;
    }

    /**
     * Empty or null data becomes one header-only frame; anything else may be split into fragments.
     */
    private boolean post(boolean encrypt, boolean checksum, boolean reqAck, byte[] data) throws InterruptedException {
        if (data != null && data.length != 0) {
            return postContainData(encrypt, checksum, reqAck, data);
        } else {
            return postNonData(encrypt, checksum, reqAck);
        }
    }

    /**
     * Sends a single frame with length 0, marked as the first fragment with no more to follow.
     */
    private boolean postNonData(boolean encrypt, boolean checksum, boolean reqAck) throws InterruptedException {
        int sequence = generateSendSequence();
        byte[] data = getPostBytes(encrypt, checksum, reqAck, false, sequence, true, null);
        return gattWrite(data);
    }

    /**
     * Cuts data into frames that fit mPackageLengthLimit. Every frame except the last carries a
     * 2-byte little-endian count of the bytes still to send, counting this frame. Example with
     * checksum: 15 bytes of room, 13 read at a time; 30 bytes are sent as [30,0]+13, [17,0]+13 and
     * a last frame of 4. With header and CRC, those frames are 20, 20 and 9 bytes.
     */
    private boolean postContainData(boolean encrypt, boolean checksum, boolean reqAck, byte[] data)
            throws InterruptedException {
        ByteArrayInputStream dataIs = new ByteArrayInputStream(data);
        ByteArrayOutputStream dataOs = new ByteArrayOutputStream();
        int totalLen;
        // The 3-byte header and the 2-byte total-length prefix are taken off the payload room: 20
        // - 3 - 2 leaves 15.
        int pkgLenLimit = mPackageLengthLimit - PACKAGE_HEADER_LENGTH - 2;
        // The 2 CRC bytes come out of the payload room. With checksum, 13 bytes are read at a
        // time; without it, 15.
        int readLen = checksum ? pkgLenLimit - 2 : pkgLenLimit;

        byte[] readData = new byte[readLen];
        boolean gattWriteResult;
        Boolean isFirstFrag = true;


        while (true) {
            totalLen = dataIs.read(readData, 0, readLen);
            if (totalLen == -1) {
                return true;
            }
            dataOs.write(readData, 0, totalLen);
            // Append a remaining tail of at most 2 bytes to this fragment
            if (dataIs.available() > 0 && dataIs.available() <= 2) {
                totalLen = dataIs.read(readData, 0, dataIs.available());
                dataOs.write(readData, 0, totalLen);
            }
            boolean hasFrag = dataIs.available() > 0;
            int sequence = generateSendSequence();
            if (hasFrag) {
                int fragLen = dataOs.size() + dataIs.available();
                byte[] fragLenByte  = dataOs.toByteArray();
                dataOs.reset();
                dataOs.reset();
                // Total length is written low byte first, ahead of this fragment's data.
                dataOs.write(fragLen & 0xff);
                dataOs.write((fragLen >> 8) & 0xff);
                dataOs.write(fragLenByte, 0, fragLenByte.length);
            }

            // Only the first frame of a message has the first-fragment flag.
            byte[] writeData = getPostBytes(encrypt, checksum, reqAck, hasFrag, sequence, isFirstFrag, dataOs.toByteArray());
            isFirstFrag = false;
            dataOs.reset();
            gattWriteResult = gattWrite(writeData);
            // If the link drops partway through, the remaining fragments are not sent and the
            // caller gets false.
            if (!gattWriteResult) {
                return false;
            }

            if (!hasFrag) {
                return true;
            } else {
                // Before the next fragment, the sender pauses for the command interval and then
                // waits up to 500 ms for onCharacteristicWrite to signal the lock.
                sleep(mbleCommandInterval);
                synchronized (lock){
                    try {
                        lock.wait(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
        }
    }

    /**
     * Handoff between the GATT callback thread, which signals after each completed write, and the
     * write thread, which waits on it.
     */
    private Object lock = new Object();

    /**
     * Builds one frame: frame control, sequence, length, payload (encrypted if asked) and an
     * optional 2-byte CRC, low byte first. The CRC covers the pin string if set, then sequence and
     * length, then the plain payload before encryption, so the receiver checks it after
     * decrypting.
     */
    private byte[] getPostBytes(boolean encrypt, boolean checksum, boolean requireAck, boolean hasFrag,
            int sequence, boolean isFirstFrag, byte[] data) {
        ByteArrayOutputStream byteOs = new ByteArrayOutputStream();

        byte frameCtrl = BleFrameCtrl.getFrameCtrlValueWithEncrypted(encrypt, checksum, DIRECTION_OUTPUT, requireAck, hasFrag, isFirstFrag);

        int dataLen;
        if (data == null) {
            dataLen = 0;
        } else {
            dataLen = data.length;
        }

        byteOs.write(toInt(frameCtrl));
        byteOs.write(sequence);
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits. Fragment sizing keeps the
        // length at 15 or less, so it fits.
        byteOs.write(dataLen);
        int checkSum = 0;
        byte[] checkSumBytes = null;
        if (checksum) {
            // Check sum, include sequence and data length, also data
            byte[] sd = new byte[2];
            sd[0] = (byte) sequence;
            sd[1] = (byte) dataLen;
            int crc = 0;
            if(PinCodeString != null) {
                crc = BlufiCRC.calcCRC(crc, PinCodeString.getBytes(UTF_8));
            }
            crc = BlufiCRC.calcCRC(crc, sd);
            if (dataLen > 0) {
                checkSum = BlufiCRC.calcCRC(crc, data);
            } else {
                checkSum = crc;
            }
        }
        if (checksum) {
            checkSumBytes = new byte[2];
            checkSumBytes[0] = (byte) (checkSum & 0xff);
            checkSumBytes[1] = (byte) ((checkSum >> 8) & 0xff);
        }

        byte[] sendData = data;
        // The IV is built from the sequence (see generateAESIV). AES/CFB without padding produces
        // output the same length as the input, so the length byte written above is still correct.
        if (encrypt && data != null && data.length > 0) {
            BlufiAES crypt = new BlufiAES(mAESKey, AES_TRANSFORMATION, generateAESIV(sequence));
            sendData = crypt.encrypt(data);
        }

        if (sendData != null) {
            byteOs.write(sendData, 0, sendData.length);
        }

        if (checkSumBytes != null) {
            byteOs.write(checkSumBytes[0]);
            byteOs.write(checkSumBytes[1]);
        }

        return byteOs.toByteArray();
    }

    /**
     * Checks and unpacks one incoming frame and appends its payload to the notification buffer.
     * The checks run in order: missing data, short header, declared length longer than received,
     * then decryption and an optional CRC over the decrypted bytes.
     */
    private int parseNotification(byte[] response, BleNotifyData notification) {
        if (response == null) {
            Log.w(TAG, "parseNotification null data");
            return NotifyNull;
        }

        if (response.length < PACKAGE_HEADER_LENGTH) {
            Log.w(TAG, "parseNotification data length less than 3");
            return NotifyInvalidLength;
        }

        int sequence = toInt(response[1]);
        mReadSequence.incrementAndGet();
        notification.setFrameCtrl(toInt(response[0]));
        BleFrameCtrl frameCtrlData = new BleFrameCtrl(response[0]);
        int dataLen = toInt(response[2]);
        byte[] dataBytes = new byte[dataLen];

        // The declared length plus the 3-byte header must fit in what arrived; any bytes after
        // that are where the checksum is read from.
        if ((dataLen + PACKAGE_HEADER_LENGTH) > response.length) {
            Log.i(TAG,"parseNotification dataLen error is "+dataLen);
            return NotifyError;
        } else {
            try {
                System.arraycopy(response, PACKAGE_HEADER_LENGTH, dataBytes, 0, dataLen);
            } catch (Exception e) {
                e.printStackTrace();
                return -100;
            }
        }

        // Decrypts with the same key and sequence-based IV that getPostBytes uses for sending.
        if (frameCtrlData.isEncrypted()) {
            Log.i(TAG, "parseNotification isEncrypted ");
            BlufiAES crypt = new BlufiAES(mAESKey, AES_TRANSFORMATION, generateAESIV(sequence));
            dataBytes = crypt.decrypt(dataBytes);
        }

        // The last byte of the frame is compared with the CRC's high byte and the one before it
        // with the low byte, the same little-endian order getPostBytes writes.
        if (frameCtrlData.isChecksum()) {
            int respChecksum1 = toInt(response[response.length - 1]);
            int respChecksum2 = toInt(response[response.length - 2]);
            // Check sum, include sequence and data length, also data
            byte[] checkBytes = new byte[2];
            checkBytes[0] = (byte) sequence;
            checkBytes[1] = (byte) dataLen;
            int crc = 0;
            if(PinCodeString != null) {
                crc = BlufiCRC.calcCRC(crc, PinCodeString.getBytes(UTF_8));
            }
            crc = BlufiCRC.calcCRC(crc, checkBytes);
            int calcChecksum = BlufiCRC.calcCRC(crc, dataBytes);
            int checksum1 = (calcChecksum >> 8) & 0xff;
            int checksum2 = calcChecksum & 0xff;
            if (respChecksum1 != checksum1 || respChecksum2 != checksum2) {
                Log.w(TAG, "parseNotification: read invalid checksum");
                return NotifyInvalidChecksum;
            }
        }
        // Fragmented frames are added with 2, the size of the total-length prefix that
        // postContainData puts on such frames.
        notification.addData(dataBytes, frameCtrlData.hasFrag() ? 2 : 0);

        return frameCtrlData.hasFrag() ? NotifyHasFrag : NotifyComplete;
    }

    /**
     * Returns the third byte of the response, or 0 if the response has fewer than three bytes.
     */
    private byte parseSingleDeviceAttrExtResponse(byte[] responseData){
        int len = responseData.length;

        if(len < 3) {
            Log.e(TAG,"BLE parseSingleDeviceAttrExtResponse len error!! "+len);
            return 0;
        }
        return responseData[2];
    }

    /**
     * Expects [opcode][address][mode bytes…]. The address 0xff (-1 as a byte) is changed to 0. The
     * mode bytes become either an effect config or a LightMode, chosen by the mode byte's name in
     * LightMode.MODE_STRINGS.
     */
    private LightBaseData parseSingleDeviceAttrResponse(byte[] responseData) {
        int len = responseData.length;

        if(len < 3) {
            Log.e(TAG,"BLE MODE error but length error!! "+len);
            return null;
        }
        byte addr = responseData[1];
        if( addr == -1)
            addr = 0;
        int opt = responseData[0];

        // skip the opcode and the address
        byte[] mode = new byte[responseData.length - 2];
        System.arraycopy(responseData, 2, mode, 0, responseData.length - 2);
        // A single 0xff byte of mode means the pin was rejected. A LightSafeAccess is built from
        // {OPCODE_PINCODE_ERROR, 2}, the same form handleLocalFF04ReadResponse builds for this
        // case.
        if( mode.length == 1  && (mode[0] &0xff) == 0xff)
        {
            byte[] pinerrorByte = {(byte) DataUtils.OPCODE_PINCODE_ERROR, 2};
            return LightSafeAccess.newInstanceFromByteArray(pinerrorByte);

        }

        Log.e(TAG,"parseSingleDeviceAttrResponse");
        if( LightMode.MODE_STRINGS[(DataUtils.getDataMode(mode[0]))].equalsIgnoreCase("Effect") ) {
            LightBaseData opts = LightEffectOptConfig.newInstanceFromByteArray(mode);
            if(opts != null) {
                opts.setDeviceAddr(addr);
                return opts;
            } else {
                Log.e(TAG, "parseSingleDeviceAttrResponse, mode is effect and parse opt error");
                return null;
            }
        } else {
            LightMode parseMode = LightMode.newInstance(mode);
            if(parseMode != null) {
                parseMode.setDeviceAddr(addr);
            }
            return parseMode;
        }
    }

    /**
     * firstMode and firstOptConfig hold the first mode and effect responses let through while
     * writes are queued. disconnect() clears them.
     */
    LightMode baseMode;
    LightMode firstMode;
    LightEffectOptConfig firstOptConfig;

    /**
     * Expects [opcode][address][menu id…]. Menu ids 0, 1 and 4 match those that readCtrlMenu,
     * readSysMenu and readInfoMenu request; other ids give null.
     */
    private LightBaseData parseSingleDeviceMenuResponse(byte[] responseData) {
        // skip the opcode and the address
        byte[] menu = new byte[responseData.length - 2];
        System.arraycopy(responseData, 2, menu, 0, responseData.length - 2);
        LightBaseData menuData = null;

        if( menu[0] == 0)
            menuData = LightCtrlMenuConfig.newInstanceFromByteArray(menu);
        else if( menu[0] == 1 )
            menuData = LightSysMenuConfig.newInstanceFromByteArray(menu);
        else if(menu[0] == 4)
            menuData = LightTempVolt.newInstanceFromByteArray(menu);
        else
            Log.e(TAG, "not handle menuid "+menu[0]+"response ");

        if(menuData != null)
            menuData.setDeviceAddr(responseData[1]);
        return menuData;
    }

    /**
     * Decides whether a parsed response reaches the observer. While a config or effect write is
     * queued, a mode or effect response gets through only if tagged writes are pending, or if it
     * is the first of its kind since disconnect. A menu response is held back while a write of
     * that menu is queued. Connected-device info of type 0 always passes; other types pass only
     * with no tagged writes pending. Everything else passes.
     */
    private boolean needUpdateByLightDataType(LightBaseData data){
        if ( (data instanceof   LightMode || data instanceof   LightEffectOptConfig)
        && (mWriteHandler.hasMessages(DataUtils.Light_CMD_WRITE_CONFIG) || mWriteHandler.hasMessages(DataUtils.Light_CMD_WRITE_EFFECT)) ) {
            if(writeMsg.isEmpty()) {
                Log.i(TAG,"writeMsg empty "+writeMsg.isEmpty());
                if(data instanceof   LightMode && firstMode == null) {
                    firstMode = (LightMode) data;
                    return true;
                }
                else  if (data instanceof   LightEffectOptConfig && firstOptConfig == null){
                    firstOptConfig = (LightEffectOptConfig) data;
                    return true;
                }
                else
                    return false;
            }
            else
                return true;
        }

        if ( (data instanceof   LightCtrlMenuConfig) && mWriteHandler.hasMessages(DataUtils.Light_CMD_WRITE_CTRL_MENU))
            return false;
        if ( (data instanceof   LightSysMenuConfig) && mWriteHandler.hasMessages(DataUtils.Light_CMD_WRITE_SYS_MENU))
            return false;

        if( (data instanceof  LightConnectedDevicesInfo)) {
            if( ((LightConnectedDevicesInfo)data).type == 0)
                return true;
            return isWriteEmpty();
        }
        return true;
    }

    /**
     * Starts a GATT read of ff04. The result comes back in onCharacteristicRead, not as a
     * notification.
     */
    private void readDetailLocalConfigFromFF04(){

        if( mGatt != null && mAttrReadChar != null) {
            mGatt.readCharacteristic(mAttrReadChar);
        }
    }

    /**
     * Asks the device at the data's address for its mode through a checksummed, acknowledged ff01
     * frame.
     */
    private void readLocalOrSlaveConfigFromFF01(LightBaseData data){
        byte[] cmdByte = DataUtils.getReadModeConfigCmd(data.getDeviceAddr());

        try {
            post(false, true, true, cmdByte);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs on the GATT callback thread for every complete message.
     */
    private void handleBleNotifyData(BleNotifyData notification) {
        LightBaseData data = parseBleNotifyData(notification);

        if(data == null) {
            Log.e(TAG, "Cannot parse the ble data!");
            return;
        }

        // With a pin set, error code 6 or 2 clears the pin and asks for address 0's config again
        // at once on this thread, now with CRCs that leave out the pin. The error itself is not
        // passed to the observer.
        if(data instanceof LightSafeAccess && PinCodeString != null ) {
            LightSafeAccess pinok = (LightSafeAccess) data;
            if(pinok.getErr_code() == 6 || pinok.getErr_code() == 2) {
                PinCodeString = null;
                LightMode startup = new LightMode();
                startup.setDeviceAddr((byte)0);
                readLocalOrSlaveConfigFromFF01(startup);
                return;
            }
        }

        if(dataObserver != null &&  needUpdateByLightDataType(data)){
            dataObserver.onDataReceived(data);
        }

    }

    /**
     * First tries to read the whole payload as UTF-8 text; anything built that way gets address 0.
     * If that gives null, the first byte is used as an opcode to choose a binary parser. Unknown
     * opcodes and the extended attribute opcode give null.
     */
    private LightBaseData parseBleNotifyData(BleNotifyData notification) {
        byte[] originByte = notification.getDataArray();

        ByteBuffer buffer = ByteBuffer.wrap(originByte);
        String string = UTF_8.decode(buffer).toString();

        LightBaseData data = LightBaseData.newInstanceFromString(string);
        if(data == null) {
            if(originByte[0] == DataUtils.OPCODE_SINGLE_DEVICE_ATTR_RESPONSE)
                return parseSingleDeviceAttrResponse(originByte);
            else if(originByte[0] == DataUtils.OPCODE_SINGLE_DEVICE_MENU_RESPONSE)
                return parseSingleDeviceMenuResponse(originByte);
            else if(originByte[0] == DataUtils.OPCODE_QUERY_CONNECTED_DEVICES_COMPLETE || originByte[0] == DataUtils.OPCODE_QUERY_CONNECTED_DEVICES_VOLATILE_INFO || originByte[0] == DataUtils.OPCODE_QUERY_CONNECTED_DEVICES) {
                return LightConnectedDevicesInfo.newInstanceFromByteArray(originByte);
            }
            else if(originByte[0] == DataUtils.OPCODE_PINCODE_RESPONSE ||  (originByte[0]&0xff) == DataUtils.OPCODE_PINCODE_ERROR )
            {
                Log.e(TAG,"receive OPCODE_PINCODE_ERROR "+ (originByte[0]&0xff));
                return LightSafeAccess.newInstanceFromByteArray(originByte);
            }
            else if(originByte[0] == DataUtils.OPCODE_DEVICE_INFO_RESPONSE )
                return LightDeviceBasicInfo.newInstanceFromByteArray(originByte);
            else if(originByte[0] == DataUtils.OPCODE_SINGLE_DEVICE_ATTR_RESPONSE_EXT )
            {
                Log.e(TAG,"not handle OPCODE_SINGLE_DEVICE_ATTR_RESPONSE_EXT  " + originByte[0]);
                return null;

            }
            Log.e(TAG,"can not parse the command "+originByte[0]);
            return null;
        }

        data.setDeviceAddr((byte) 0);
        return data;
    }

    /**
     * Sets the interrupt flag again so code further up can still see the interruption.
     */
    private void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            Log.w(TAG, "sleep: interrupted");
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Handles the ff04 read result. A single 0xff byte is reported as a pin error. A mode that can
     * be parsed goes to the observer unless a config write is queued. Four unreadable reads in a
     * row end the link.
     */
    private void handleLocalFF04ReadResponse(byte[] notifyData) {
        if( notifyData == null || notifyData.length == 0) {
            Log.e(TAG,"data is null, not need to send read info");
            return;
        }
        // Any read answer, valid or not, cancels the pending read timeout.
        removeDelayMsg(DataUtils.Light_CMD_TIME_OUT);
        ReadConfigFailCount = 0;
        if ((notifyData.length == 1) && (notifyData[0] & 0xff) == 0xff) {
            byte[] pinerrorByte = {(byte) DataUtils.OPCODE_PINCODE_ERROR, 2};
            Log.e(TAG,"read return pincode error");
            LightSafeAccess authResponse = (LightSafeAccess) LightSafeAccess.newInstanceFromByteArray(pinerrorByte);
            if(dataObserver != null)
                dataObserver.onDataReceived(authResponse);
            return;
        }
        LightMode rm = LightMode.newInstance(notifyData);

        if(rm ==  null) {
            Log.e(TAG,"handleLocalFF04ReadResponse new instance is  null,may be not connected");
            // The count goes 0 to 3 on the first three bad reads. On the fourth, with the count at
            // 3, the link is reported down and torn down, but only if a connect callback is still
            // set.
            if( mDisconnectcount < DISCONNECT_MAX_COUNT) {
                mDisconnectcount++;
            } else {
                if(connectCallback != null) {
                    currentState = BluetoothProfile.STATE_DISCONNECTED;
                    connectCallback.onConnect(LightDevice.LIGHT_CONTROL_BT, BluetoothGatt.STATE_DISCONNECTED);
                    disconnect();
                }
            }
            Log.e(TAG,"read out characterisc read error mode");
            return;

        }

        mDisconnectcount = 0;
        rm.setDeviceAddr((byte)0);
        if( dataObserver != null ) {
            // A local mode read now would show the old state over a write still waiting in the
            // queue, so it is skipped when a Light_CMD_WRITE_CONFIG message is queued.
            if(!mWriteHandler.hasMessages(DataUtils.Light_CMD_WRITE_CONFIG))
                dataObserver.onDataReceived(rm);
        }
    }

    /**
     * Every branch casts the data to LightMode and sends it through post to the ff01 write
     * characteristic, with an opcode and address in front. The group opcode is used only with no
     * pin set, a real address (not -1) and the group flag; every other case uses the single-device
     * opcode.
     */
    public void gattLightAttrWrite(LightBaseData data) {
        if( !isConnected() ) {
            return;
        }

        if (PinCodeString != null) {
            writeblewithOpcodeAndAddr(((LightMode)data).exportToBLeArray(), DataUtils.OPCODE_SINGLE_DEVICE_ATTR_WRITE, data.getDeviceAddr());
            Log.i(TAG, "gattWrite ff01 with pincode finish !!!");
        }else {

            if ( (data instanceof  LightMode) && data.getDeviceAddr() != -1) {
                if (data.isGroupCommand()) {
                    writeblewithOpcodeAndAddr(((LightMode) data).exportToBLeArray(), DataUtils.OPCODE_GROUP_DEVICE_ATTR_WRITE, data.getDeviceAddr());
                } else {
                    writeblewithOpcodeAndAddr(((LightMode) data).exportToBLeArray(), DataUtils.OPCODE_SINGLE_DEVICE_ATTR_WRITE, data.getDeviceAddr());
                }
            } else {
                writeblewithOpcodeAndAddr(((LightMode) data).exportToBLeArray(), DataUtils.OPCODE_SINGLE_DEVICE_ATTR_WRITE, data.getDeviceAddr());
                Log.i(TAG, "gattWrite  attr result ok  to ff03 !!!!");
            }
        }
    }

    /**
     * Replaces any pending message with the same code and fires it on the write thread after 2
     * seconds. mWriteHandler must already exist, so connect() must have run.
     */
    private void sendDelayMsg(int msg, LightBaseData data) {
        Message delayMsg = Message.obtain(mWriteHandler, msg);
        delayMsg.obj = data;
        removeDelayMsg(msg);
        mWriteHandler.sendMessageDelayed(delayMsg, 2000);
    }

    private void removeDelayMsg(int msg){
        mWriteHandler.removeMessages(msg);
    }

    /**
     * Codes of address-tagged write messages that are queued but not yet run. sendCommand adds to
     * it and writeHandlerCallback removes from it.
     */
    HashSet<Integer> writeMsg;

    void addWriteType(int type) {
        synchronized (writeMsgLock) {
            writeMsg.add(type);
        }
    }

    void removeWriteType(int type) {
        synchronized (writeMsgLock) {
            writeMsg.remove(type);
        }
    }

    boolean isWriteEmpty(){
        synchronized (writeMsgLock) {
            return writeMsg.isEmpty();
        }
    }

    /**
     * Runs on the caller's thread and only queues work. It builds the message code, clears queued
     * messages the new one supersedes, and sends the message to the write thread.
     */
    @Override
    public void sendCommand(LightBaseData data) {
        // Only a SAFE_ACCESS command can be queued before the link is connected, so a pin can be
        // given ahead of connecting.
        if ( (!isConnected()) && data.getCommandType() != DataUtils.Light_CMD_SAFE_ACCESS) {
            Log.e(TAG,"ble controller is not connected in sendCommand");
            return;
        }

        int command = data.getCommandType();
        if(command == DataUtils.Light_CMD_INVALID) {
            Log.e(TAG,"ble controller data command type error");
            return;
        }

        // A negative command from -2 to -19 cancels queued messages whose code is its positive
        // value. Example: -5 removes messages with code 5, but not address-tagged codes built from
        // 5.
        if (command < -1 && command > -20) //means clean all delay msg type
        {
            mWriteHandler.removeMessages(-command);
            return;
        }

        // write commands carry the device address or group id in the message code
        int what = command;
        if(command == DataUtils.Light_CMD_WRITE_CONFIG) {
                if(data.isGroupCommand())
                    what = DataUtils.Light_CMD_WRITE_CONFIG_GROUP | (data.getDeviceAddr() & 0xff);
                else
                    what = DataUtils.Light_CMD_WRITE_CONFIG | (data.getDeviceAddr() & 0xff);
        }else if(command == DataUtils.Light_CMD_DEVICE_BASIC_INFO) {
            if (data.isGroupCommand())
                what = DataUtils.Light_CMD_DEVICE_BASIC_INFO | ((data.getDeviceAddr()) & 0xff);
            else
                what = DataUtils.Light_CMD_DEVICE_BASIC_INFO | ((data.getDeviceAddr()) & 0xff);
        } else if(command == DataUtils.Light_CMD_WRITE_EFFECT) {
            if (data.isGroupCommand())
                what = DataUtils.Light_CMD_WRITE_EFFECT | ((data.getDeviceAddr()) & 0xff);
            else
                what = DataUtils.Light_CMD_WRITE_EFFECT | ((data.getDeviceAddr()) & 0xff);

             Log.i(TAG,"Light_CMD_WRITE_EFFECT "+data.isGroupCommand()+" write +1  now writeMsgCount is "+writeMsgCount);
        }
        else if(command == DataUtils.Light_CMD_GROUPING_DEVICES) {
            if ( data instanceof LightGroupingDevices) {
                // For grouping, the group id, not the device address, is merged into the code.
                what = command | ((LightGroupingDevices)data).groupid;
            }
        }

        Message message = Message.obtain(mWriteHandler, what);
        message.obj = data;

        // A new effect write replaces a queued effect write to the same target and drops pending
        // effect and config reads, which would otherwise report the old state. The tag is recorded
        // so needUpdateByLightDataType knows writes are pending.
        if(command == DataUtils.Light_CMD_WRITE_EFFECT) {
            addWriteType(what);
            mWriteHandler.removeMessages(DataUtils.Light_CMD_READ_EFFECT);
            mWriteHandler.removeMessages(what);
            mWriteHandler.removeMessages(what);
            addWriteType(what);
            mWriteHandler.removeMessages(DataUtils.Light_CMD_READ_EFFECT);
            mWriteHandler.removeMessages(DataUtils.Light_CMD_READ_CONFIG);
        } else if(command == DataUtils.Light_CMD_WRITE_CONFIG) {
            // Config writes likewise replace a queued write to the same target and cancel pending
            // reads.
            mWriteHandler.removeMessages(what);
            addWriteType(what);
            mWriteHandler.removeMessages(DataUtils.Light_CMD_READ_EFFECT);
            mWriteHandler.removeMessages(DataUtils.Light_CMD_READ_CONFIG);
        } else if(command == DataUtils.Light_CMD_DEVICE_BASIC_INFO) {
            mWriteHandler.removeMessages(what);
            addWriteType(what);
        } else if(command == DataUtils.Light_CMD_GROUPING_DEVICES) {
            addWriteType(what);
            mWriteHandler.removeMessages(what);
        } else {
            // Other commands replace a queued message with the same code. Menu reads and writes
            // also drop pending config and effect reads, and a menu write drops a queued read of
            // that same menu.
            switch (command) {
                case DataUtils.Light_CMD_READ_CONFIG:
                case DataUtils.Light_CMD_READ_EFFECT:
                case DataUtils.Light_CMD_CLEAR_GROUP_DEVICES:
                case DataUtils.Light_CMD_QUERY_GROUP_DEVICES:
                    mWriteHandler.removeMessages(command);
                    break;
                case DataUtils.Light_CMD_READ_CTRL_MENU:
                    mWriteHandler.removeMessages(DataUtils.Light_CMD_READ_EFFECT);
                    mWriteHandler.removeMessages(DataUtils.Light_CMD_READ_CONFIG);
                    mWriteHandler.removeMessages(command);
                    break;
                case DataUtils.Light_CMD_WRITE_CTRL_MENU:
                    mWriteHandler.removeMessages(DataUtils.Light_CMD_READ_EFFECT);
                    mWriteHandler.removeMessages(DataUtils.Light_CMD_READ_CONFIG);
                    mWriteHandler.removeMessages(DataUtils.Light_CMD_READ_CTRL_MENU);
                    mWriteHandler.removeMessages(command);
                    break;
                case DataUtils.Light_CMD_READ_SYS_MENU:
                    mWriteHandler.removeMessages(DataUtils.Light_CMD_READ_EFFECT);
                    mWriteHandler.removeMessages(DataUtils.Light_CMD_READ_CONFIG);
                    mWriteHandler.removeMessages(command);
                    break;
                case DataUtils.Light_CMD_WRITE_SYS_MENU:
                    mWriteHandler.removeMessages(DataUtils.Light_CMD_READ_SYS_MENU);
                    mWriteHandler.removeMessages(DataUtils.Light_CMD_READ_EFFECT);
                    mWriteHandler.removeMessages(DataUtils.Light_CMD_READ_CONFIG);
                    mWriteHandler.removeMessages(command);
                    break;
                case DataUtils.Light_CMD_READ_INFO_MENU:
                    mWriteHandler.removeMessages(DataUtils.Light_CMD_READ_EFFECT);
                    mWriteHandler.removeMessages(DataUtils.Light_CMD_READ_CONFIG);
                    mWriteHandler.removeMessages(command);
                    break;
                case DataUtils.Light_CMD_SAFE_ACCESS:
                    mWriteHandler.removeMessages(DataUtils.Light_CMD_SAFE_ACCESS);
                    mWriteHandler.removeMessages(command);
                    break;
                default:
                    break;
            }
        }

        // Messages run in arrival order, one at a time, on BleWriteThread.
        mWriteHandler.sendMessage(message);
    }

    /**
     * Builds a checksummed, acknowledged menu read for one address. The menu ids used are 0 for
     * control, 1 for system and 4 for the info menu.
     */
    private void readMenu(int menu,byte addr){
        byte[] command = DataUtils.getLocalReadMenuCmd(menu,addr);
        try {
            post(false, true, true, command);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void readInfoMenu(LightBaseData data){
        readMenu(4,data.getDeviceAddr());
    }

    private void readCtrlMenu(LightBaseData data){
        readMenu(0,data.getDeviceAddr());
    }

    private void readSysMenu(LightBaseData data){
        readMenu(1,data.getDeviceAddr());
    }
    /**
     * DataUtils puts the opcode and address in front of the payload. An interrupt while waiting
     * between fragments is only logged, so the rest of the message is still sent.
     */
    private void writeblewithOpcodeAndAddr(byte[] cmdDataArray, int opcode, int addr) {
        try {
            post(false, true, true, DataUtils.addOpcodeandAddr(cmdDataArray,opcode,addr));
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The payload already holds its opcode, so it is framed as it is.
     */
    private void writeblewithoutOpcodeAndAddr(byte[] cmdDataArray) {
        try {
            post(false, true, true, cmdDataArray);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void writeCtrlMenu(LightBaseData data){
        byte[] command = ((LightCtrlMenuConfig)data).exportToBLeArray();
        if (data.isGroupCommand()) {
            writeblewithOpcodeAndAddr(command, DataUtils.OPCODE_GROUP_DEVICE_MENU_WRITE, data.getDeviceAddr());
        }else {
            writeblewithOpcodeAndAddr(command, DataUtils.OPCODE_SINGLE_DEVICE_MENU_WRITE, data.getDeviceAddr());
        }
    }

    /**
     * Both menus use the same single and group menu-write opcodes.
     */
    private void writeSysMenu(LightBaseData data){
        byte[] command = ((LightSysMenuConfig)data).exportToBLeArray();
        if(data.isGroupCommand())
            writeblewithOpcodeAndAddr(command, DataUtils.OPCODE_GROUP_DEVICE_MENU_WRITE, data.getDeviceAddr());
        else
            writeblewithOpcodeAndAddr(command, DataUtils.OPCODE_SINGLE_DEVICE_MENU_WRITE, data.getDeviceAddr());
    }

    /**
     * These data types export complete command bytes, which are sent with no opcode or address
     * added. Any other type is logged and nothing is sent.
     */
    private void writeGroup(LightBaseData data) {
        byte[] command = null;
        if(data instanceof LightClearGroupDevice) {
            command = ((LightClearGroupDevice)data).exportToBLeArray();
        } else if (data instanceof LightConnectedDevicesInfo) {
            command = ((LightConnectedDevicesInfo)data).exportToBLeArray();
        } else if (data instanceof LightGroupingDevices) {
            command = ((LightGroupingDevices)data).exportToBLeArray();
        } else if (data instanceof LightGroupSyncData) {
            command = ((LightGroupSyncData)data).exportToBLeArray();
        } else if (data instanceof LightResetNetwork) {
            command = ((LightResetNetwork)data).exportToBLeArray();
        } else if (data instanceof LightRemoveDevice) {
            command = ((LightRemoveDevice)data).exportToBLeArray();
        } else if (data instanceof LightDeviceBasicInfo) {
            command = ((LightDeviceBasicInfo)data).exportToBLeArray();
        } else {
            Log.e(TAG,"error instance of LightBaseData writeGroup");
            return;
        }
        writeblewithoutOpcodeAndAddr(command);
    }

    /**
     * The local device (address -1) with no pin set is read directly from ff04. Any other address,
     * or any read while a pin is set, goes as a framed ff01 request. Example: address 3 goes
     * through ff01.
     */
    private void readConfig(LightBaseData data){
        if(data == null) {
            Log.e(TAG," readconfig error data is null");
            return;
        }

        if( data.getDeviceAddr() == -1 && PinCodeString == null) {
            readDetailLocalConfigFromFF04();
        }else {
            Log.e(TAG, "readConfig go readLocalOrSlaveConfigFromFF01");
            readLocalOrSlaveConfigFromFF01(data);
        }
    }

    /**
     * Sends the data's JSON text behind the JSON opcode, with no CRC but with an ack request. When
     * AES is needed the data must be a LightWiFiSetting; its key string becomes mAESKey for this
     * frame and for decrypting later encrypted replies.
     */
    private void writeCommandWithJson(LightBaseData data){
        try {
            String jsonString = data.getJsonString();
            boolean encrypt = data.getNeedAes();
            if( encrypt == true) {
                Log.i(TAG,"this command is needAes!! ");
                mAESKey = ((LightWiFiSetting)data).getAes().getBytes(UTF_8);
            }


            byte[] jsonbyte = jsonString.getBytes(UTF_8);
            post(encrypt, false, true, DataUtils.addOpcode(jsonbyte,DataUtils.OPCODE_JSON_DATA));
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The query is 5 bytes: the opcode, then up to four pin bytes, with unused places left at
     * zero. No checksum is sent, so the pin just stored does not enter this frame's CRC.
     */
    private void queryBlePinCode(byte[] data){
        if( data == null) {
            Log.e(TAG,"Pincode is null");
            return;
        }
        byte[] pincodeCmd = new byte[5];
        pincodeCmd[0] = DataUtils.OPCODE_PINCODE_QUERY;
        System.arraycopy(data,0,pincodeCmd,1,data.length);
        try {
            post(false, false, true, pincodeCmd);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Effect configs use the same attribute-write opcodes as modes: the group opcode when the
     * group flag is set, otherwise the single-device one.
     */
    private void writeEffect(LightBaseData data){
        try {
            post(false, true, true, DataUtils.addOpcodeandAddr(((LightEffectOptConfig)data).exportToBLeArray(),
                    data.isGroupCommand()?DataUtils.OPCODE_GROUP_DEVICE_ATTR_WRITE:DataUtils.OPCODE_SINGLE_DEVICE_ATTR_WRITE, data.getDeviceAddr()));
        }
    catch (InterruptedException e) {
        e.printStackTrace();
     }
    }
    private void writeCommandWithByteArray(LightBaseData data){
        gattLightAttrWrite(data);    }

    @Override
    public void registerDataObserver( AbstractLightController.DataObserver observer) {
        dataObserver = observer;
    }

    /**
     * currentState is reported only while a client exists; without mGatt the answer is always
     * disconnected.
     */
    @Override
    public int getConnectStatus() {
        if( mGatt == null || mDevice == null) {
            Log.w(TAG, "mGatt or mdevice is null,in getConnectStatus " + mDeviceName);
            return BluetoothProfile.STATE_DISCONNECTED;
        } else {
            return currentState;
        }
    }

    /**
     * Runs each queued command on BleWriteThread, then holds the thread until the write completes
     * or 1 second passes, and then paces the next command.
     */
    Handler.Callback writeHandlerCallback = new Handler.Callback() {
        @Override public boolean handleMessage(Message msg) {
            final LightBaseData data = (LightBaseData)msg.obj;
            // map address-tagged write messages back to their command type
            if((msg.what & DataUtils.Light_CMD_WRITE_CONFIG)  == DataUtils.Light_CMD_WRITE_CONFIG ) {
                removeWriteType(msg.what);
                msg.what = DataUtils.Light_CMD_WRITE_CONFIG;
            }else if((msg.what & DataUtils.Light_CMD_WRITE_CONFIG_GROUP)  == DataUtils.Light_CMD_WRITE_CONFIG_GROUP ) {
                removeWriteType(msg.what);
                msg.what = DataUtils.Light_CMD_WRITE_CONFIG;
            }else if((msg.what & DataUtils.Light_CMD_GROUPING_DEVICES)  == DataUtils.Light_CMD_GROUPING_DEVICES ) {
                removeWriteType(msg.what);
                msg.what = DataUtils.Light_CMD_GROUPING_DEVICES;
            }else if((msg.what & DataUtils.Light_CMD_DEVICE_BASIC_INFO)  == DataUtils.Light_CMD_DEVICE_BASIC_INFO ) {
                removeWriteType(msg.what);
                msg.what = DataUtils.Light_CMD_DEVICE_BASIC_INFO;
            }else if((msg.what & DataUtils.Light_CMD_WRITE_EFFECT)  == DataUtils.Light_CMD_WRITE_EFFECT ) {
                removeWriteType(msg.what);
                msg.what = DataUtils.Light_CMD_WRITE_EFFECT;
            }
            switch (msg.what) {
                case DataUtils.Light_CMD_READ_CONFIG:
                    Log.i(TAG, "read config " + data.getDeviceAddr());
                    readConfig(data);
                    break;
                case DataUtils.Light_CMD_WRITE_CONFIG:
                    writeCommandWithByteArray(data);
                    break;
                case DataUtils.Light_CMD_READ_EFFECT:
                    readLocalOrSlaveConfigFromFF01(data);
                    break;
                case DataUtils.Light_CMD_DEVICE_BASIC_INFO:
                case DataUtils.Light_CMD_GROUPING_DEVICES:
                    writeGroup(data);
                    break;
                case DataUtils.Light_CMD_WRITE_CTRL_MENU:
                    writeCtrlMenu(data);
                    break;
                case DataUtils.Light_CMD_READ_CTRL_MENU:
                    readCtrlMenu(data);
                    break;
                case DataUtils.Light_CMD_WRITE_SYS_MENU:
                    writeSysMenu(data);
                    break;
                case DataUtils.Light_CMD_READ_SYS_MENU:
                    readSysMenu(data);
                    break;
                case DataUtils.Light_CMD_JSON_BLE:
                    writeCommandWithJson(data);
                    break;
                case DataUtils.Light_CMD_CLEAR_GROUP_DEVICES:
                case DataUtils.Light_CMD_QUERY_GROUP_DEVICES:
                case DataUtils.Light_CMD_SYNC_GROUP_DATA:
                    writeGroup(data);
                    break;
                case DataUtils.Light_CMD_READ_INFO_MENU:
                    readInfoMenu(data);
                    break;
                // A read timeout only counts the failure and clears pending timeouts; the link is
                // not touched.
                case DataUtils.Light_CMD_TIME_OUT:
                    Log.e(TAG, "read config time out ! "+ReadConfigFailCount +" mdevice is "+mDeviceName);
                    ReadConfigFailCount++;
                    removeDelayMsg(DataUtils.Light_CMD_TIME_OUT);
                    if( ReadConfigFailCount >= 3  && connectCallback != null){
                        removeDelayMsg(DataUtils.Light_CMD_TIME_OUT);
                    }
                   break;
                // From here on the pin string enters the CRC of every checksummed frame sent or
                // received.
                case DataUtils.Light_CMD_SAFE_ACCESS:
                    LightSafeAccess authentication = (LightSafeAccess)data;
                    PinCodeString = authentication.getPincodeString();
                    PinCodeBytes = authentication.getPincode();
                    queryBlePinCode(PinCodeBytes);
                    break;
                case DataUtils.Light_CMD_WRITE_EFFECT:
                    writeEffect(data);
                    break;
                // Discovery did not finish within 2 seconds of being armed, so the client is
                // closed and opened again.
                case DataUtils.Light_CMD_DISCOVERY_TIME_OUT:  //timeout
                    removeDelayMsg(DataUtils.Light_CMD_DISCOVERY_TIME_OUT);
                    retryConnect();
                    break;
                default:
                    Log.e(TAG, "in correct message for writeHandler ");
                    break;
            }
            // Waits up to 1 second for onCharacteristicWrite. Messages that write nothing, such as
            // an ff04 read or a timeout, wait the whole second.
            synchronized (lock){
                try {
                    lock.wait(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // If the last write completed less than interval + 400 ms ago, the whole interval +
            // 400 ms is slept, not just the rest. Example: interval 10 and 100 ms since the last
            // write gives a 410 ms sleep.
            long t = (System.currentTimeMillis() - mLastSendTime);
            if( t < (mbleCommandInterval + 400)){
                sleep(mbleCommandInterval + 400);
            }
            // Returning false also lets Handler.handleMessage run, and nothing overrides it here.
            return false;
        }
    };

    /**
     * A 16-byte IV whose first byte is the frame sequence and whose other bytes are zero. Sender
     * and receiver can build the same IV from the header alone.
     */
    private byte[] generateAESIV(int counter) {
        byte[] result = new byte[16];

        result[0] = (byte) counter;

        return result;
    }

    /**
     * Reads a byte as unsigned. Example: (byte) 0xF0 gives 240, not -16.
     */
    private int toInt(byte b) {
        return b & 0xff;
    }


}
