/*
 * Builds and parses the byte frames of a lighting control protocol: opcode and address constants,
 * helpers that put an opcode, an address or a 6-byte UDP header in front of a payload, and packers
 * and readers for the bits of mode and menu status bytes. Each wrapper returns a new array, so a
 * payload given an opcode can then be passed to addUdpHeader or addUdpHeaderLocal. Two-byte values
 * use two byte orders: getResponseOpcode reads the low byte first, while SHORT_TO_DATA16 and the
 * DATA16 helpers put the high byte first.
 */
package com.solsara.lighting.utils;

import java.util.ArrayList;

public class DataUtils {
	

    /*
     * opcode*/
    public static final int OPCODE_JSON_DATA = 0x0;

    public static final int OPCODE_SINGLE_DEVICE_ATTR_WRITE = 0x1;
    public static final int OPCODE_SINGLE_DEVICE_ATTR_READ = 0x2;
    public static final int OPCODE_SINGLE_DEVICE_ATTR_RESPONSE = 0x3;

    public static final int OPCODE_GROUP_DEVICE_ATTR_WRITE = 0x4;
    public static final int OPCODE_GROUPING_DEVICES = 0x5;
    public static final int OPCODE_CLEAR_GROUPING = 0x6;

    public static final int OPCODE_QUERY_CONNECTED_DEVICES = 0x7;
    public static final int OPCODE_QUERY_CONNECTED_DEVICES_COMPLETE = 0x8;

    public static final int OPCODE_SCENE_SETTINGS = 0x9;
    public static final int OPCODE_SCENE_READ = 0xa;
    public static final int OPCODE_SCENE_RESPONSE = 0xb;
    public static final int OPCODE_QUERY_CONNECTED_DEVICES_VOLATILE_INFO = 0xc;
    public static final int OPCODE_SINGLE_DEVICE_ATTR_RESPONSE_EXT = 0xd;
    public static final int OPCODE_SPECIFIC_MODE_READ = 0x10;
    public static final int OPCODE_SPECIFIC_MODE_RESPONSE = 0x11;

    /**
     * These address values fit the second byte that addOpcodeandAddr writes; 255 becomes -1 once
     * it is cast to a byte.
     */
    public static final int ADDRESS_LOCAL_DEVICE = 0;
    public static final int ADDRESS_HOST = 1;
    public static final int ADDRESS_BROAD_CAST = 255;

    /**
     * Covers the low four bits of the mode status byte; getDataMode reads them and setDataMode
     * writes them as dataMode&15.
     */
    private static final byte DATA_MODE_MASK = 0xf;
    public static final int OPCODE_DEVICE_INFO = 0x60;
    public static final int OPCODE_DEVICE_INFO_RESPONSE = 0x61;
    public static final int OPCODE_SINGLE_DEVICE_MENU_WRITE = 0x40;
    public static final int OPCODE_SINGLE_DEVICE_MENU_READ = 0x41;
    public static final int OPCODE_SINGLE_DEVICE_MENU_RESPONSE = 0x42;
    public static final int OPCODE_GROUP_DEVICE_MENU_WRITE = 0x43;
    public static final int OPCODE_PINCODE_QUERY = 0x50;
    public static final int OPCODE_PINCODE_RESPONSE = 0x51;
    public static final int OPCODE_PINCODE_ERROR = 0xF0;
    public static final int OPCODE_REMOVE_DEVICE = 0x20;
    public static final int OPCODE_RESET_NETWORK = 0x21;
    public static final int Light_CMD_INVALID = 0xFF;
    public static final int Light_CMD_ADDR_MASK = 0x000000FF;
    public static final int Light_CMD_WRITE_CONFIG = 0xFFFF0000;
    public static final int Light_CMD_WRITE_CONFIG_LOCAL_MASK = 0x0000FFFF;
    public static final int Light_CMD_WRITE_CONFIG_GROUP = 0xFFFE0000;
    public static final int Light_CMD_WRITE_EFFECT = 0xFFFB0000;
    public static final int Light_CMD_DEVICE_BASIC_INFO = 0xFFFC0000;
    public static final int Light_CMD_GROUPING_DEVICES = 0xFFFD0000;
    public static final int Light_CMD_TIME_OUT = 0x64;
    public static final int Light_CMD_DISCOVERY_TIME_OUT = 0x65;
    public static final int Light_CMD_JSON_BLE = 0x00;
    public static final int Light_CMD_READ_CONFIG = 0x01;
    public static final int Light_CMD_READ_EFFECT = 0x03;
    public static final int Light_CMD_SAFE_ACCESS = 0x0A;
    public static final int Light_CMD_READ_CTRL_MENU = 0x05;
    public static final int Light_CMD_WRITE_CTRL_MENU = 0x06;
    public static final int Light_CMD_READ_SYS_MENU = 0x07;
    public static final int Light_CMD_WRITE_SYS_MENU = 0x08;
    public static final int Light_CMD_READ_INFO_MENU = 0x09;
    public static final int Light_CMD_QUERY_GROUP_DEVICES = 0x0F;
    public static final int Light_CMD_CLEAR_GROUP_DEVICES = 0x0E;
    public static final int Light_CMD_SYNC_GROUP_DATA = 0x10;
    public static final int Light_CMD_SET_GROUP_SINGLE_DEVICES = 0x11;
    public static final int Light_CMD_SET_GROUP_DEVICES = 0x12;
    public static final int Light_CMD_HTTP = 0xFFFFFFF6;

    /**
     * Reads a 16-bit opcode with the low byte first, so bytes 0x61,0x00 at offset give 0x0061.
     * Each byte is masked with 0xFF so values above 0x7F are not sign-extended, and offset+1 must
     * lie inside the array.
     */
    public static int getResponseOpcode(byte[] response,int offset){
    	return (response[1+offset]&0xFF)<<8 | (response[0+offset]&0xFF); 
    }

    /**
     * Returns a new array of msg.length+2 bytes: the opcode and the address, each cut to its low 8
     * bits, then msg. An empty msg gives null rather than a two-byte header, so callers must check
     * for null.
     */
    public static byte[] addOpcodeandAddr(byte[] msg,int opcode,int addr){
    	if(msg.length==0)
    		return null;
    	byte[] data=new byte[msg.length+2];
    	data[0] =  (byte) opcode;
    	data[1] = (byte) addr;
    	System.arraycopy(msg,0,data,2,msg.length);
    	return data;
    }


    /**
     * Works like addOpcodeandAddr but adds only the one-byte opcode; an empty msg gives null.
     */
    public static byte[] addOpcode(byte[] msg, int opcode){
    	if(msg.length == 0)
    		return null;
    	
    	byte[] data = new byte[msg.length+1];
    	data[0] = (byte) opcode;
    	System.arraycopy(msg, 0, data, 1, msg.length);
    	return data;
    }

    /**
     * Differs from addUdpHeader only in byte 3, which is set to 1. The null check passes on the
     * null result that addUdpHeader gives for null or empty input.
     */
    public static byte[] addUdpHeaderLocal(byte[] msg,int port){
    	byte[] data = addUdpHeader(msg,port);
    	if(data!=null){
    		data[3] = 0x01;
    	}
    	return data;
    }

    /**
     * Prepends six bytes: bytes 0 to 3 are zero and bytes 4 and 5 hold the port with the low byte
     * first, so port 0x1234 gives 0x34, 0x12. Only the low 16 bits of port are kept, and a null or
     * empty msg gives null.
     */
    public static byte[] addUdpHeader(byte[] msg,int port){
    	if(msg == null || msg.length == 0)
    		return null;
    	byte[] data = new byte[msg.length + 6];
    	data[4] = (byte)(port&0xff);
    	data[5] = (byte)((port>>8)&0xff);
    	data[3]=0x0;
    	data[2]=0x0;
    	data[1]=0x0;
    	data[0]=0x0;
    	System.arraycopy(msg,0,data,6,msg.length);
    	return data;
    }

    /**
     * Drops a trailing -M, -I or -S, so ABC-M gives ABC. Other names, null and the empty string
     * come back unchanged.
     */
    public static String getDeviceIdFromName(String hostName){
		if(hostName == null || hostName.length()==0 )
			return hostName;
		if(hostName.endsWith("-M") || hostName.endsWith("-I") || hostName.endsWith("-S")){
			return hostName.substring(0,hostName.length()-2);
		}
		else{
			return hostName;
		}
    }

    /**
     * Uses the layout that setDataMode packs: bit 7 identify, bits 5 and 6 control, bit 4
     * blackout, bits 0 to 3 mode. Shifting a negative byte sign-extends, but masking with 1 still
     * leaves only bit 7.
     */
    public static boolean getDataIdentify(byte data){
        return (((data >> 7) & 1) == 1);
    }

    public static boolean getDataBlackOut(byte data){
        return ((data>>4&1)==(1));
    }

    /**
     * Reads bit 4, the same bit as getDataBlackOut, which is where setLightCtrlMenuInfo writes
     * rgbwCalibrted.
     */
    public static boolean getCalibratedRGBW(byte data){
        return ((data>>4&1)==(1));
    }

    public static boolean getExtendLowLight(byte data){
        return ((data>>5&1)==(1));
    }

    /**
     * Returns bits 6 and 7 as 0 to 3, the curve field that setLightCtrlMenuInfo writes.
     */
    public static int getDimmingCurve(byte data){
        return ((data>>6)&0x03);
    }

    public static int getDataCtrl(byte data){
        return ((data>>5)&0x03);
    }

    public static int getRenderMode(byte data){
        return ((data>>3)&(1));
    }

    public static int getDataMode(byte data){
        return (data & (DATA_MODE_MASK));
    }

    /**
     * Returns bits 6 and 7 as 0 to 3, the same bits that getDimmingCurve reads.
     */
    public static int getRSSI(byte data){
        return ((data>>6)&0x03);
    }

    /**
     * Returns the low five bits, 0 to 31.
     */
    public static int getcctprofile(byte data){
        return ((data)&0x1F);
    }

    /**
     * Each argument is masked to its field width, so a value out of range loses its high bits
     * instead of spilling into the next field. Example: ctrl 2, mode 3, blackout 1, identify 0
     * gives 0x40|0x10|0x03 = 0x53.
     */
    public static byte setDataMode(int dataCtrl, int dataMode, int dataBlackOut, int dataIdentify){
        return (byte) (((dataIdentify&1) << 7) | ((dataCtrl&3) << 5) | ((dataBlackOut&1) << 4) | (dataMode&15));
    }

    /**
     * In dataIdentify?1:0&1 the & binds first, so it reads as dataIdentify ? 1 : 0, and the result
     * equals the int overload called with 1 or 0.
     */
    public static byte setDataMode(int dataCtrl, int dataMode, boolean dataBlackOut, boolean dataIdentify){
        return (byte) (((dataIdentify?1:0&1) << 7) | ((dataCtrl&3) << 5) | ((dataBlackOut?1:0&1) << 4) | (dataMode&15));
    }

    /**
     * Packs the bits that getDimmingCurve, getExtendLowLight, getCalibratedRGBW and getRenderMode
     * read, and leaves bits 0 to 2 at zero. Example: curve 1, lowLight true, calibrated false,
     * renderMode 1 gives 0x40|0x20|0x08 = 0x68.
     */
    public static byte setLightCtrlMenuInfo(int curve, boolean lowLight, boolean rgbwCalibrted, int renderMode){
        return (byte) ((curve & 3) << 6 | (lowLight?1:0&1) << 5 | (rgbwCalibrted?1:0&1) << 4 | (renderMode&1) << 3 | 0);
    }

    /**
     * A local device id of -1 is sent as ADDRESS_LOCAL_DEVICE 0; any other id goes into the
     * address byte as given, after the read opcode.
     */
    public static byte[] getReadModeConfigCmd(byte localdeviceId){
        if(localdeviceId == -1){
            return (new byte[]{OPCODE_SINGLE_DEVICE_ATTR_READ, 0});
        }else{
            return (new byte[]{OPCODE_SINGLE_DEVICE_ATTR_READ, localdeviceId});
        }
    }

    /**
     * Builds three bytes: the menu read opcode, the address with -1 replaced by 0, then the menu
     * id cut to one byte.
     */
    public static byte[] getLocalReadMenuCmd(int menuId, byte localDeviceId){
        if(localDeviceId == -1){
            return (new byte[]{OPCODE_SINGLE_DEVICE_MENU_READ, 0,(byte) menuId});
        }else{
            return (new byte[]{OPCODE_SINGLE_DEVICE_MENU_READ, localDeviceId,(byte) menuId});
        }
    }

    /**
     * Adds no opcode or address byte here, only the menu id.
     */
    public static byte[] getUDPReadMenuCmd(int menuId){
        return (new byte[]{(byte) menuId});
    }


    /**
     * Puts the high byte first, the reverse of getResponseOpcode, so 0x1234 gives 0x12, 0x34.
     */
    public static byte[] SHORT_TO_DATA16(short data) {
        return (new byte[]{(byte) ((data >> 8) & 0xff), (byte) (data & 0xff)});
    }

    /**
     * Reads an unsigned 16-bit value with the high byte first and scales it so that 0 maps to 0
     * and 0xFFFF maps to mutiplier. For example, 0x8000 with mutiplier 100 gives about 50.0008.
     */
    public static float DATA16_TO_FLOAT(byte[] data,int offset,float mutiplier) {
        byte highbyte=0;
        byte lowbyte=0;
        highbyte=data[offset];
        lowbyte=data[1+offset];
        return ((highbyte & 0xFF)<<8 | (lowbyte & 0xFF))/65535f*mutiplier;
    }

    /**
     * Does the same read as DATA16_TO_FLOAT but casts to short, so 0xFFFF comes back as -1.
     */
    public static short DATA16_TO_SHORT(byte[] data,int offset) {
        byte highbyte=0;
        byte lowbyte=0;
        highbyte=data[offset];
        lowbyte=data[1+offset];
        return (short)((highbyte & 0xFF)<<8 | (lowbyte & 0xFF));
    }

    /**
     * Each Integer is cut to its low 8 bits, so 200 becomes -56 and 256 becomes 0. A null or empty
     * list gives null, not an empty array.
     */
    public static byte[] IntArraytobyte(ArrayList<Integer> list){
    	if(list==null||list.size()==0)
    		return null;
    	byte[] data=new byte[list.size()];
    	for(int i=0;i<list.size();i++){
    		data[i]=(byte) list.get(i).intValue();
    	}
    	return data;
    }

    /**
     * Keeps the source bytes, in order and with duplicates, whose signed value is not in removed.
     * The comparison uses the signed byte, so byte 0xC8 matches -56 in removed but not 200. If
     * every byte is removed, IntArraytobyte gets an empty list and the result is null.
     */
    public static byte[] getRemovedList(byte[] source, ArrayList<Integer> removed) {
    	if(source==null||source.length==0)
    		return null;
    	ArrayList<Integer> list=new ArrayList<Integer>();
    	for(int i=0;i<source.length;i++){
    		if(!removed.contains((int)source[i])){
    			list.add((int) source[i]);
    		}
    	}
    	return IntArraytobyte(list);
    }

    /**
     * Undoes DATA16_TO_FLOAT with mutiplier 1: i is scaled by 65535, truncated toward zero and
     * stored with the high byte first, so 0.5 gives 32767, bytes 0x7F, 0xFF. Only the low 16 bits
     * are kept, so values outside 0 to 1 wrap.
     */
    public static byte[] FLOAT_TO_DATA16(float i) {
    	byte[] data=new byte[2];
        int data1=(int)(i*65535);
        data[0]=(byte) ((data1 >> 8) & 0xff);
        data[1]=(byte) (data1 & 0xff);
        return data;
    }

    // Address 1 maps to bit 0, addresses from 5 up map to bit (address - 4); others are skipped.
    public static byte[] getDeviceMap(byte[] data){
    	// Bit j sits in byte j/8 at position j%8, and null input returns eight zero bytes.
    	byte[] deviceMap = new byte[8];
    	if(data==null)
    		return deviceMap;
    	int size=data.length;
    	int j=0;
    	for(int i=0;i<size;i++){
    		// data[i] is a signed byte, so addresses above 127 are negative and reach continue, as
    		// do 0, 2, 3 and 4.
    		j=data[i];
    		if(j==1)
    			j=0;
    		else if(j>=5){
    			j=j-4;
    		}
    		else
    			continue;
			// Example: address 13 gives j = 9, which sets byte 1, bit 1; address 1 sets byte 0,
			// bit 0.
			int bitPos = j / 8;
			deviceMap[bitPos] |= (1 << j%8);
    	}
    	return deviceMap;
    }

    public static final float[] accuracyarray={0.4f,0.04f,0.004f,0.0004f};
  
    
}
