/*
 * Each test here calls BleController's private getPostBytes and parseNotification on one
 * controller through reflection. It either checks the bytes of a built frame or feeds a frame back
 * to the parser and compares the Notify* status it returns. The set helper writes private fields
 * first, such as the PIN, the AES key, a pending message or the connect callback, to put the
 * controller into the state a case needs.
 */
package com.solsara.lighting.control.ble;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothAdapter;

import com.solsara.lighting.utils.BlufiCRC;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

/** BluFi framing as BleController builds and parses it: frame control bits, checksum chain, AES. */
@RunWith(RobolectricTestRunner.class)
public class BleFrameTest {
    /**
     * Rebuilt by setUp before every test, so fields written through set start from the
     * constructor's values each time.
     */
    private BleController controller;

    @Before
    public void setUp() {
        controller = new BleController(RuntimeEnvironment.getApplication(),
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
    }

    /**
     * The third and sixth boolean arguments of getPostBytes are always passed as true here, so no
     * test varies them.
     */
    private byte[] post(boolean encrypt, boolean checksum, boolean hasFrag, int seq, byte[] data) throws Exception {
        Method m = BleController.class.getDeclaredMethod("getPostBytes", boolean.class, boolean.class,
                boolean.class, boolean.class, int.class, boolean.class, byte[].class);
        m.setAccessible(true);
        return (byte[]) m.invoke(controller, encrypt, checksum, true, hasFrag, seq, true, data);
    }

    /**
     * Returns one of BleController's Notify* codes and fills out with whatever payload the parser
     * extracted.
     */
    private int parse(byte[] frame, BleNotifyData out) throws Exception {
        Method m = BleController.class.getDeclaredMethod("parseNotification", byte[].class, BleNotifyData.class);
        m.setAccessible(true);
        return (int) m.invoke(controller, frame, out);
    }

    /**
     * A field name that does not exist throws NoSuchFieldException, which fails the calling test.
     */
    private void set(String field, Object value) throws Exception {
        Field f = BleController.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(controller, value);
    }

    @Test
    public void frameControlBitsFollowTheFlags() throws Exception {
        byte[] data = {1, 2, 3};
        // The first byte is 0x08 even with every tested flag off. The checksum flag adds 0x02 and
        // the fragment flag adds 0x10, so the second frame starts with 0x1A.
        assertEquals(0x08, post(false, false, false, 0, data)[0]);
        assertEquals(0x02 | 0x08 | 0x10, post(false, true, true, 0, data)[0]);
        // The parser side is checked separately: 0x13 is 0x01|0x02|0x10, so it carries encrypted,
        // checksum and fragment, while 0x08 alone carries no fragment.
        BleFrameCtrl read = new BleFrameCtrl((byte) 0x13);
        assertEquals(true, read.isEncrypted());
        assertEquals(true, read.isChecksum());
        assertEquals(true, read.hasFrag());
        assertFalse(new BleFrameCtrl((byte) 0x08).hasFrag());
    }

    @Test
    public void checksumIsGenibusChainedOverPinSequenceLengthAndData() throws Exception {
        assertEquals(0xD64E, BlufiCRC.calcCRC(0, "123456789".getBytes(UTF_8)));
        // Seeding the CRC of "56789" with the CRC of "1234" gives the same value as one pass over
        // all nine bytes, so a checksum can be built up across separate pieces.
        assertEquals(0xD64E, BlufiCRC.calcCRC(BlufiCRC.calcCRC(0, "1234".getBytes(UTF_8)), "56789".getBytes(UTF_8)));

        byte[] data = {0x41, 0x00, 0x00};
        byte[] frame = post(false, true, false, 7, data);
        // The frame is a 3-byte header, then the 3 data bytes, then the 2 CRC bytes, which makes 8
        // bytes.
        assertEquals(3 + data.length + 2, frame.length);
        // The checksum covers the sequence (7), the length (3) and the data, but not the
        // frame-control byte. It is stored low byte first.
        int crc = BlufiCRC.calcCRC(0, new byte[]{7, 3, 0x41, 0x00, 0x00});
        assertEquals(crc & 0xff, frame[frame.length - 2] & 0xff);
        assertEquals((crc >> 8) & 0xff, frame[frame.length - 1] & 0xff);
        assertEquals(BleController.NotifyComplete, parse(frame, new BleNotifyData()));

        byte[] corrupted = frame.clone();
        // Index 4 is the second data byte, because the data starts after the 3-byte header.
        // Flipping one bit there breaks the CRC.
        corrupted[4] ^= 1;
        assertEquals(BleController.NotifyInvalidChecksum, parse(corrupted, new BleNotifyData()));

        // Once a PIN is set it prefixes the checksum both ways: a frame made without it is refused.
        set("PinCodeString", "123456");
        assertEquals(BleController.NotifyInvalidChecksum, parse(frame, new BleNotifyData()));
        // A frame built after the PIN is set includes the PIN in its checksum on both sides, so it
        // parses.
        assertEquals(BleController.NotifyComplete, parse(post(false, true, false, 8, data), new BleNotifyData()));
    }

    @Test
    public void encryptedFrameRoundTripsThroughAes() throws Exception {
        set("mAESKey", "0123456789abcdef".getBytes(UTF_8));
        byte[] data = "{\"w\":\"sta\",\"ssid\":\"S\"}".getBytes(UTF_8);
        byte[] frame = post(true, true, false, 9, data);
        // 0x01 for encryption, plus 0x02 for the checksum, plus the constant 0x08, gives 0x0B.
        assertEquals(0x01 | 0x02 | 0x08, frame[0]);
        // This assumes the ciphertext fills exactly data.length bytes after the header.
        byte[] cipher = Arrays.copyOfRange(frame, 3, 3 + data.length);
        assertFalse(Arrays.equals(data, cipher));

        BleNotifyData out = new BleNotifyData();
        assertEquals(BleController.NotifyComplete, parse(frame, out));
        // The parser decrypts with the same key, so the payload comes back equal to the plaintext.
        assertArrayEquals(data, out.getDataArray());
    }

    @Test
    public void aNewLinkDropsTheMessageThatTheLastLinkCutOff() throws Exception {
        BleNotifyData cut = new BleNotifyData();
        // The fragment flag makes the parser report a message still waiting for more frames.
        assertEquals(BleController.NotifyHasFrag, parse(post(false, true, true, 1, new byte[]{4, 0, 9, 8}), cut));
        set("mNotifyData", cut);
        Class<?> callback = Class.forName("com.solsara.lighting.control.AbstractLightController$onConnectCallback");
        set("connectCallback", Proxy.newProxyInstance(callback.getClassLoader(), new Class<?>[]{callback}, (proxy, method, args) -> null));

        controller.connect();
        Field notifyData = BleController.class.getDeclaredField("mNotifyData");
        notifyData.setAccessible(true);
        // connect() must have discarded the unfinished message.
        assertNull(notifyData.get(controller));
    }

    @Test
    public void fragmentKeepsItsLengthPrefixOutOfThePayload() throws Exception {
        // The first two bytes (2, 0) are the prefix the test name refers to. Only 9 and 8 may
        // reach the payload.
        byte[] chunk = {2, 0, 9, 8};
        BleNotifyData out = new BleNotifyData();
        assertEquals(BleController.NotifyHasFrag, parse(post(false, true, true, 1, chunk), out));
        assertArrayEquals(new byte[]{9, 8}, out.getDataArray());
    }
}
