/*
 * Decodes the light's reply about PIN protection into flags and one err_code, and turns the
 * entered PIN text into four big-endian bytes. newInstanceFromByteArray is the only place here
 * that sets the flags and err_code; a fresh object keeps them false and 0.
 */
package com.solsara.lighting.data;

import android.util.Log;

public class LightSafeAccess extends LightBaseData {
    boolean safe_access = false;
    boolean pincode_ok = false;
    boolean pincode_response_error = false;
    public static final int ERR_CODE_INVALID_OPCODE = 0x01;
    public static final int ERR_CODE_INVALID_CRC = 0x02;
    public static final int ERR_CODE_PIN_CODE_ERROR = 0x03;
    public static final int ERR_CODE_BLE_CONTRL_OFF = 0x04;
    public static final int ERR_CODE_PIN_CODE_CORRECT = 0x05;
    public static final int ERR_CODE_PIN_CODE_NOT_USE = 0x06;
    public static final int ERR_CODE_INPUT_PIN_CODE = -1;
    String pincode =null;


    public void setPinCode(String pin)
    {
        this.pincode = pin;
    }

    public boolean getResponse_error()
    {
        return  this.pincode_response_error;
    }

    int err_code = 0;
    public int getErr_code()
    {
        return err_code;
    }

    public boolean getPinOk()
    {
        return pincode_ok;
    }
    public   boolean getSafeAccess()
    {
        return safe_access;
    }
    public String getPincodeString()
    {
        return pincode;
    }
    public byte[] getPincode()
    {
        byte[] buffer = new byte[4];

        // The PIN text must parse as a decimal int; e.g. "1234" is 0x000004D2 and gives the bytes
        // 0x00, 0x00, 0x04, 0xD2.
        int pin = Integer.parseInt(pincode);
        buffer[0] = (byte)((pin >> 24) & 0xff);
        buffer[1] = (byte)((pin >> 16) & 0xff);
        buffer[2] = (byte)((pin >> 8) & 0xff);
        buffer[3] = (byte)(pin  & 0xff);
        return buffer;
    }

    public static LightBaseData newInstanceFromByteArray(byte[] data) {
        if(data == null) return null;
        if(data.length < 2) return null;
        LightSafeAccess lightSafeAccess = new LightSafeAccess();
        // Set for every reply that gets this far, error replies included.
        lightSafeAccess.pincode_response_error = true;
        // A first byte of 0xf0 marks an error reply whose second byte is the raw code; being a
        // signed byte, values above 0x7f come out negative.
        if((data[0]&0xff)==0xf0)
        {
            lightSafeAccess.err_code = data[1];
            return lightSafeAccess;
        }

        // Otherwise bit 0 of the second byte is safe_access and bit 1 pincode_ok: 0x03 gives
        // PIN_CODE_CORRECT (5), 0x01 PIN_CODE_ERROR (3), and 0x00 or 0x02 PIN_CODE_NOT_USE (6),
        // since a cleared bit 0 wins over bit 1.
        lightSafeAccess.safe_access = (data[1] & 0x01) == 0x01 ? true : false;
        lightSafeAccess.pincode_ok = (data[1] & 0x02) == 0x02 ? true : false;
        if(lightSafeAccess.safe_access == false)
        {
            lightSafeAccess.err_code = ERR_CODE_PIN_CODE_NOT_USE;
        }
        else if(lightSafeAccess.pincode_ok)
        {
            lightSafeAccess.err_code = ERR_CODE_PIN_CODE_CORRECT;
        }
        else
        {
            lightSafeAccess.err_code = ERR_CODE_PIN_CODE_ERROR;
        }
        Log.i("LightSafeAccess","newInstanceFromByteArray safe_access: "+lightSafeAccess.safe_access + " pincode_ok: "+lightSafeAccess.pincode_ok);
        return lightSafeAccess;
    }

    @Override
    public int getCommandType()
    {
        return 10;
    }

    @Override
    public String getJsonString() {
        return null;
    }
}
