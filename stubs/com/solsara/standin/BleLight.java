/*
 * Stand-in for a studio light (a device), used by the start command and tests: the light's Bluetooth
 * LE side, reached by the app through Robolectric's Bluetooth shadows as through a phone's radio. It
 * advertises its name (which starts with ZL-, ZCL or ZRC) with service 0x1811, accepts the app's
 * connectGatt and serves service ffaf: frames written to ff01 are parsed (FC, SEQ, LEN, fragments,
 * CRC with the PIN prefix, AES/CFB with the Wi-Fi key), answers go out as ff02 notifications in the
 * same framing, ff04 reads give the mode bytes. Connection, discovery, write, read and notification
 * callbacks come from a thread of its own, after a short radio delay. All answers come from the
 * shared LightState; a Wi-Fi pairing with the right password starts a WifiLight on that state.
 * A master light (a name ending -M) also relays to the lights of its mesh, a setting given before
 * start: it lists them, reads and writes their modes by one-byte id or by group, and groups,
 * ungroups, removes them and forms its network anew as the app asks.
 */
package com.solsara.standin;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.solsara.lighting.utils.BlufiAES;
import com.solsara.lighting.utils.BlufiCRC;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BleLight {
    private static final UUID SERVICE = UUID.fromString("0000ffaf-0000-1000-8000-00805f9b34fb");
    private static final UUID FF01 = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    private static final UUID FF02 = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    private static final UUID FF03 = UUID.fromString("0000ff03-0000-1000-8000-00805f9b34fb");
    private static final UUID FF04 = UUID.fromString("0000ff04-0000-1000-8000-00805f9b34fb");
    /** Frame control bits (BluFi layout). */
    private static final int FC_ENCRYPTED = 0x01, FC_CHECKSUM = 0x02, FC_TO_PHONE = 0x04, FC_FRAG = 0x10;
    private static final int FRAME_LIMIT = 20;
    /** One exchange over the air (write response, notification, read, discovery step). */
    private static final long LINK_MS = 30;
    /** From connectGatt to the link being up. */
    private static final long CONNECT_MS = 150;
    /** A connectGatt nobody answers fails with status 133, as on a phone. */
    private static final long CONNECT_TIMEOUT_MS = 30000;
    private static final int GATT_ERROR = 133;
    private static final int ERR_INVALID_CRC = 2, ERR_WRONG_PIN = 3;

    private final LightState state;
    private final BluetoothDevice device;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic notifyChar;
    private final BluetoothGattCharacteristic readChar;
    private final ScanResult advertisement;
    private final ScheduledExecutorService radio;

    private final List<SubLight> mesh = new CopyOnWriteArrayList<>();
    private volatile boolean advertising;
    private String pin;
    private String wifiKey;
    private String wifiAddress;
    private String wifiPassword;

    // radio thread only
    private BluetoothGatt link;
    private BluetoothGattCallback app;
    private boolean toldManager;
    /** The PIN the phone last sent: both sides put it in front of every checksum. */
    private String phonePin;
    private final ByteArrayOutputStream message = new ByteArrayOutputStream();
    private int sendSeq;
    private WifiLight wifi;
    private String joinedSsid;

    public BleLight(LightState state) {
        this.state = state;
        String name = state.getName();
        int sn = Integer.parseInt(state.getSerial());
        device = BluetoothAdapter.getDefaultAdapter()
                .getRemoteDevice(String.format("02:5A:4C:%02X:%02X:%02X", sn >> 16 & 0xFF, sn >> 8 & 0xFF, sn & 0xFF));
        shadowOf(device).setName(name);
        service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(FF01,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notifyChar = new BluetoothGattCharacteristic(FF02, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        service.addCharacteristic(notifyChar);
        service.addCharacteristic(new BluetoothGattCharacteristic(FF03,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        readChar = new BluetoothGattCharacteristic(FF04,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        readChar.setValue(state.readMode());
        service.addCharacteristic(readChar);

        // advertising data: flags, complete list of 16-bit service UUIDs (0x1811), complete local name
        byte[] nameBytes = name.getBytes(UTF_8);
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.write(new byte[]{2, 0x01, 0x06, 3, 0x03, 0x11, 0x18}, 0, 7);
        adv.write(nameBytes.length + 1);
        adv.write(0x09);
        adv.write(nameBytes, 0, nameBytes.length);
        advertisement = new ScanResult(device, ScanRecord.parseFromBytes(adv.toByteArray()), -55,
                SystemClock.elapsedRealtimeNanos());

        radio = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "BleLight-" + name);
            t.setDaemon(true);
            return t;
        });
        shadowOf(device).setGattConnectionInterceptor(this::onConnectGatt);
    }

    /** Turns PIN protection on; the app must then send this 6-digit PIN. */
    public void setPin(String sixDigits) {
        pin = sixDigits;
    }

    /** The AES key of the pairing QR code (16, 24 or 32 characters). */
    public void setWifiKey(String key) {
        wifiKey = key;
    }

    /** The loopback address the light takes when it joins Wi-Fi. */
    public void setWifiAddress(String loopbackIp) {
        wifiAddress = loopbackIp;
    }

    /** The Wi-Fi password the light accepts in a pairing. */
    public void setWifiPassword(String password) {
        wifiPassword = password;
    }

    /** One light of a master's mesh, reached by its one-byte id (1 or 5 and up, as the app maps ids). */
    public static class SubLight {
        public final int id;
        /** Index of its model in the app's model list. */
        public final int model;
        /** Its modes, identify and blackout; the master's own light is its id 1. */
        public final LightState state;
        public volatile int group;
        public volatile boolean online;

        public SubLight(int id, int model, LightState state, int group, boolean online) {
            this.id = id;
            this.model = model;
            this.state = state;
            this.group = group;
            this.online = online;
        }
    }

    /** The mesh of a master light, set before start. */
    public void setMesh(List<SubLight> lights) {
        mesh.clear();
        mesh.addAll(lights);
    }

    /** The lights the master holds now. */
    public List<SubLight> getMesh() {
        return new ArrayList<>(mesh);
    }

    /** Advertises: scans started from now on find the light, and so do scans already running. */
    public void start() {
        advertising = true;
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        scanner.addScanResult(advertisement);
        new Handler(Looper.getMainLooper()).post(() -> {
            for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
                if (scan.scanCallback() != null && matches(scan)) {
                    scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
                }
            }
        });
    }

    private boolean matches(ShadowBluetoothLeScanner.ScanParams scan) {
        if (scan.scanFilters() == null || scan.scanFilters().isEmpty()) return true;
        for (ScanFilter filter : scan.scanFilters()) {
            if (filter.matches(advertisement)) return true;
        }
        return false;
    }

    /**
     * The light goes off: the link drops, connects are no longer answered, and a Wi-Fi side it
     * started stops. The scanner shadow cannot forget a result, so later scans still list it.
     */
    public void stop() {
        advertising = false;
        radio.execute(() -> {
            if (link != null) {
                shadowOf(link).notifyDisconnection(device.getAddress());
                link = null;
                app = null;
            }
            if (wifi != null) {
                wifi.stop();
                wifi = null;
                joinedSsid = null;
            }
        });
    }

    // ---- the link, as the radio delivers it ----

    /**
     * Runs inside the app's connectGatt: the light's radio takes the GATT callbacks over and hands
     * each one to the app later, from its own thread.
     */
    private void onConnectGatt(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattCallback appCallback = shadow.getGattCallback();
        shadow.setGattCallback(new Radio(gatt, appCallback));
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notifyChar);
        shadow.allowCharacteristicNotification(readChar);
        if (advertising) {
            radio.schedule(() -> open(gatt, appCallback), CONNECT_MS, TimeUnit.MILLISECONDS);
        } else {
            radio.schedule(() -> {
                if (!shadowOf(gatt).isClosed()) {
                    appCallback.onConnectionStateChange(gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED);
                }
            }, CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        }
    }

    private void open(BluetoothGatt gatt, BluetoothGattCallback appCallback) {
        if (shadowOf(gatt).isClosed()) return;
        link = gatt;
        app = appCallback;
        message.reset();
        // a PIN holds for one link: a new one starts locked again
        phonePin = null;
        if (!toldManager) {
            BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.BLUETOOTH_SERVICE);
            shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
            toldManager = true;
        }
        shadowOf(gatt).notifyConnection(device.getAddress());
    }

    /** Receives the shadow's synchronous callbacks and delivers them to the app from the radio thread. */
    private class Radio extends BluetoothGattCallback {
        private final BluetoothGatt gatt;
        private final BluetoothGattCallback appCallback;

        Radio(BluetoothGatt gatt, BluetoothGattCallback appCallback) {
            this.gatt = gatt;
            this.appCallback = appCallback;
        }

        private void later(Runnable r) {
            radio.schedule(() -> {
                // a closed GATT client gets no more callbacks
                if (shadowOf(gatt).isClosed()) return;
                try {
                    r.run();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }, LINK_MS, TimeUnit.MILLISECONDS);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                radio.execute(() -> {
                    if (link == gatt) {
                        link = null;
                        app = null;
                    }
                });
            }
            later(() -> appCallback.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            later(() -> appCallback.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] frame = c.getUuid().equals(FF01) && c.getValue() != null ? c.getValue().clone() : null;
            later(() -> {
                appCallback.onCharacteristicWrite(gatt, c, status);
                if (frame != null && link == gatt) receive(frame);
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            later(() -> {
                byte[] v = c == readChar ? (locked() ? new byte[]{(byte) 0xFF} : state.readMode()) : value;
                c.setValue(v);
                appCallback.onCharacteristicRead(gatt, c, v, status);
            });
        }
    }

    // ---- frames from the phone ----

    private void receive(byte[] frame) {
        if (frame.length < 3) return;
        int fc = frame[0] & 0xFF;
        int seq = frame[1] & 0xFF;
        int len = frame[2] & 0xFF;
        boolean checksum = (fc & FC_CHECKSUM) != 0;
        if (3 + len + (checksum ? 2 : 0) > frame.length) return;
        byte[] data = Arrays.copyOfRange(frame, 3, 3 + len);
        if ((fc & FC_ENCRYPTED) != 0) {
            if (wifiKey == null) return;
            data = new BlufiAES(wifiKey.getBytes(UTF_8), "AES/CFB/NoPadding", iv(seq)).decrypt(data);
        }
        if (checksum) {
            int crc = crc(seq, data);
            if ((frame[3 + len] & 0xFF) != (crc & 0xFF) || (frame[4 + len] & 0xFF) != (crc >> 8)) {
                message.reset();
                // the two sides disagree on the checksum, so this report goes without one
                send(new byte[]{(byte) 0xF0, ERR_INVALID_CRC}, false);
                phonePin = null;
                return;
            }
        }
        if ((fc & FC_FRAG) != 0) {
            if (len > 2) message.write(data, 2, len - 2);
            return;
        }
        message.write(data, 0, data.length);
        byte[] msg = message.toByteArray();
        message.reset();
        if (msg.length > 0) handle(msg);
    }

    private boolean locked() {
        return pin != null && !pin.equals(phonePin);
    }

    private void handle(byte[] msg) {
        int op = msg[0] & 0xFF;
        if (op == 0x00) {
            handleJson(new String(msg, 1, msg.length - 1, UTF_8));
            return;
        }
        if (op == 0x50) {
            if (msg.length < 5) return;
            int value = (msg[1] & 0xFF) << 24 | (msg[2] & 0xFF) << 16 | (msg[3] & 0xFF) << 8 | (msg[4] & 0xFF);
            phonePin = String.format("%06d", value);
            boolean protectedOn = pin != null;
            boolean correct = protectedOn && pin.equals(phonePin);
            reply(new byte[]{0x51, (byte) ((protectedOn ? 1 : 0) | (correct ? 2 : 0))});
            // without protection the phone drops its PIN on this answer, and so does the light
            if (!protectedOn) phonePin = null;
            return;
        }
        if (msg.length < 2) return;
        byte addr = msg[1];
        LightState target = target(addr);
        switch (op) {
            case 0x01: // mode or effect write
                if (locked()) {
                    wrongPin();
                } else if (msg.length > 2 && target != null) {
                    target.writeMode(Arrays.copyOfRange(msg, 2, msg.length));
                }
                break;
            case 0x02: // mode read
                if (locked()) {
                    wrongPin();
                } else if (target != null) {
                    reply(withHeader(0x03, addr, target.readMode()));
                }
                break;
            case 0x41: // menu read
                if (locked()) {
                    wrongPin();
                } else if (msg.length > 2) {
                    byte[] menu = state.readMenu(msg[2]);
                    if (menu != null) reply(withHeader(0x42, addr, menu));
                }
                break;
            case 0x40: // menu write
            case 0x43: // group menu write
                if (locked()) {
                    wrongPin();
                } else if (msg.length > 2) {
                    state.writeMenu(Arrays.copyOfRange(msg, 2, msg.length));
                }
                break;
            default: // master/mesh
                if (locked()) {
                    wrongPin();
                } else {
                    relay(op, addr, msg);
                }
                break;
        }
    }

    /** What a master does for its mesh; arg is the byte after the opcode. */
    private void relay(int op, byte arg, byte[] msg) {
        switch (op) {
            case 0x04: // group mode write: 04 gid mode bytes, to every reachable light of the group
                for (SubLight s : mesh) {
                    if (s.online && s.group == arg && msg.length > 2) s.state.writeMode(Arrays.copyOfRange(msg, 2, msg.length));
                }
                break;
            case 0x05: // grouping: 05 gid ids...
                for (int i = 2; i < msg.length; i++) {
                    SubLight s = reachable(msg[i]);
                    if (s != null) s.group = arg;
                }
                break;
            case 0x06: // clear group: 06 00 gid ids... (those lights) / 06 01 gid (the group) / 06 02 (all)
                for (SubLight s : mesh) {
                    if (!s.online || arg != 2 && (msg.length < 3 || s.group != msg[2])) continue;
                    boolean listed = arg != 0;
                    for (int i = 3; i < msg.length; i++) listed |= msg[i] == s.id;
                    if (listed) s.group = 0;
                }
                break;
            case 0x07: // connected devices: 07 00 complete records, 07 01 map volatile ones
                ByteArrayOutputStream list = new ByteArrayOutputStream();
                list.write(arg == 0 ? 0x07 : 0x0C);
                list.write(arg == 0 ? 9 : 5);
                for (SubLight s : mesh) {
                    LightState l = s.state;
                    int flags = 0x80 | (l.isIdentify() ? 0x20 : 0) | (l.isBlackout() ? 0x10 : 0) | l.getMode();
                    int sn = Integer.parseInt(l.getSerial());
                    int level = l.getIntensity();
                    int group = s.group << 2 | (s.online ? 0 : 2);
                    if (arg == 0) {
                        list.write(new byte[]{(byte) flags, (byte) (s.model << 4), (byte) (sn >> 16), (byte) (sn >> 8), (byte) sn,
                                (byte) s.id, (byte) (level >> 8), (byte) level, (byte) group}, 0, 9);
                    } else if (inMap(msg, s.id)) {
                        list.write(new byte[]{(byte) flags, (byte) s.id, (byte) (level >> 8), (byte) level, (byte) group}, 0, 5);
                    }
                }
                reply(list.toByteArray());
                break;
            case 0x20: // remove device: 20 00 map, the lights of the map leave the mesh
                for (SubLight s : mesh) {
                    if (inMap(msg, s.id)) mesh.remove(s);
                }
                break;
            case 0x21: // reset network (01 keeps the groups): the mesh forms anew, lights that do not answer drop out
                for (SubLight s : mesh) {
                    if (!s.online) mesh.remove(s);
                }
                break;
            case 0x60: { // basic info: 61 id mode a b c 0 0 k_min k_max wifi
                SubLight s = reachable(arg);
                if (s != null) {
                    LightState l = s.state;
                    String[] v = l.getSw().split("\\.");
                    reply(new byte[]{0x61, arg, l.readMode()[0], Byte.parseByte(v[0]), Byte.parseByte(v[1]), Byte.parseByte(v[2]), 0, 0,
                            (byte) (l.getKMin() >> 8), (byte) l.getKMin(), (byte) (l.getKMax() >> 8), (byte) l.getKMax(), 0});
                }
                break;
            }
            default:
                break;
        }
    }

    /** Address 0xFF (no workspace) and 0 name the light itself; a master relays other ids to its mesh. */
    private LightState target(byte addr) {
        if (addr == (byte) 0xFF || addr == 0 || mesh.isEmpty()) return state;
        SubLight s = reachable(addr);
        return s == null ? null : s.state;
    }

    private SubLight reachable(byte id) {
        for (SubLight s : mesh) {
            if (s.id == id && s.online) return s;
        }
        return null;
    }

    /** Whether id has its bit in the 8-byte map at msg[2]: id 1 is bit 0, id 5 and up bit id-4. */
    private static boolean inMap(byte[] msg, int id) {
        int bit = id == 1 ? 0 : id >= 5 ? id - 4 : -1;
        return bit >= 0 && 2 + bit / 8 < msg.length && (msg[2 + bit / 8] >> (bit % 8) & 1) != 0;
    }

    private void handleJson(String text) {
        try {
            JSONObject json = new JSONObject(text);
            String what = json.optString("w");
            if (what.equals("l_q")) {
                if (locked()) {
                    wrongPin();
                } else {
                    reply(state.readJson().toString().getBytes(UTF_8));
                }
            } else if (what.equals("s_q")) {
                JSONObject answer = new JSONObject();
                answer.put("ssid", joinedSsid != null ? joinedSsid : "");
                answer.put("ip", joinedSsid != null ? wifiAddress : "0.0.0.0");
                reply(answer.toString().getBytes(UTF_8));
            } else if (what.equals("sta")) {
                joinWifi(json.optString("ssid"), json.optString("psw"));
            }
        } catch (Exception e) {
            // not JSON (e.g. decrypted with another key): ignored
        }
    }

    private void joinWifi(String ssid, String password) {
        if (wifiAddress == null || wifiPassword == null || !wifiPassword.equals(password)) return;
        if (wifi == null) {
            WifiLight w = new WifiLight(state, wifiAddress);
            try {
                w.start();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            wifi = w;
        }
        joinedSsid = ssid;
    }

    private void wrongPin() {
        reply(new byte[]{(byte) 0xF0, ERR_WRONG_PIN});
    }

    private static byte[] withHeader(int op, byte addr, byte[] payload) {
        byte[] out = new byte[payload.length + 2];
        out[0] = (byte) op;
        out[1] = addr;
        System.arraycopy(payload, 0, out, 2, payload.length);
        return out;
    }

    // ---- frames to the phone ----

    private void reply(byte[] msg) {
        send(msg, true);
    }

    /** Splits a message into frames of at most 20 bytes; every frame but the last has FC_FRAG and the remaining length. */
    private void send(byte[] msg, boolean checksum) {
        int room = FRAME_LIMIT - 3 - (checksum ? 2 : 0);
        int pos = 0;
        while (true) {
            int left = msg.length - pos;
            boolean frag = left > room;
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            int n = left;
            if (frag) {
                data.write(left & 0xFF);
                data.write(left >> 8 & 0xFF);
                n = room - 2;
            }
            data.write(msg, pos, n);
            pos += n;
            notifyFrame(frame(data.toByteArray(), frag, checksum));
            if (!frag) return;
        }
    }

    private byte[] frame(byte[] data, boolean frag, boolean checksum) {
        int seq = sendSeq++ & 0xFF;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(FC_TO_PHONE | (checksum ? FC_CHECKSUM : 0) | (frag ? FC_FRAG : 0));
        out.write(seq);
        out.write(data.length);
        out.write(data, 0, data.length);
        if (checksum) {
            int crc = crc(seq, data);
            out.write(crc & 0xFF);
            out.write(crc >> 8);
        }
        return out.toByteArray();
    }

    private void notifyFrame(byte[] frame) {
        if (link == null || shadowOf(link).isClosed()) return;
        notifyChar.setValue(frame);
        app.onCharacteristicChanged(link, notifyChar, frame);
    }

    private int crc(int seq, byte[] data) {
        int crc = 0;
        if (phonePin != null) crc = BlufiCRC.calcCRC(crc, phonePin.getBytes(UTF_8));
        crc = BlufiCRC.calcCRC(crc, new byte[]{(byte) seq, (byte) data.length});
        return BlufiCRC.calcCRC(crc, data);
    }

    private static byte[] iv(int seq) {
        byte[] iv = new byte[16];
        iv[0] = (byte) seq;
        return iv;
    }
}
