/*
 * Static helpers that create a new key helper or ThreeDES object on each call and pass the
 * encryption or decryption work to it.
 */
package com.renribex.bobjesb.util;

import cn.com.bobj.frontend.EncryptionKeyer;

public class EncryTool {
    public static byte[] encrypt(byte[] data){
          EncryptionKeyer encoder=new EncryptionKeyer();
          byte [] btXml =encoder.addKeyToByte(data);
          return btXml;
    }
    public static byte[] decrypt(byte[] data){
          EncryptionKeyer encoder=new EncryptionKeyer();
          // decrypt hands subkey the caller's array with its full length and then returns that
          // same array object, not a new one.
          encoder.subkey(data, data.length);
          return data;
    }
    public static byte[] encrypt3DESByte(final byte[] key, final byte[] message){
         ThreeDES des = new ThreeDES();
         byte[] strEnc =  des.encrypt(key,message);
         return strEnc;
    }
    public static byte[] decrypt3DESByte(final byte[] key, final byte[] message){
        ThreeDES des = new ThreeDES();
        byte[] strDec =  des.decrypt(key,message);
        return strDec;
   }
}
