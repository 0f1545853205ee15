/*
 * Encrypts and decrypts byte arrays with the JCE DESede cipher. The public encrypt and decrypt
 * first bring the key to the 24 bytes DESede needs through byteDataFormat, then hand it to the
 * private cipher helpers. A null key returns the input unchanged. Cipher.getInstance gets only the
 * bare algorithm name, so the provider's default mode and padding apply on both sides.
 */
package com.renribex.bobjesb.util;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 描述:3DES加密算法
 * */

public class ThreeDES {// 定义加密算法,有DES,DESede(TripleDES),Blowfish
    // 字节数必须是24位
    private static final String Algorithm = "DESede";
    private static Log log = LogFactory.getLog(ThreeDES.class);
    
    //keybyte为加密密钥，长度为24字节
    //src为被加密的数据缓冲区（源）
    private byte[] encryptMode(byte[] keybyte, byte[] src) {
        try {
            SecretKey deskey = new SecretKeySpec(keybyte, Algorithm); // 生成密钥
            Cipher c1 = Cipher.getInstance(Algorithm);// 加密
            c1.init(Cipher.ENCRYPT_MODE, deskey);
            // On any failure it logs and falls through to return null, so callers receive null
            // rather than an exception.
            return c1.doFinal(src);
        }catch (NoSuchAlgorithmException e1) {
            if(log.isErrorEnabled())
            {
                log.error("加密算法("+Algorithm+")在此不可用（加密）：",e1);
            }
        } catch (NoSuchPaddingException e2) {
            if(log.isErrorEnabled())
            {
                log.error("填充机制未提供（加密）：",e2);
            }
        } catch (Exception e3) {
            if(log.isErrorEnabled())
            {
                log.error("加密时发生异常：",e3);
            }
        }
        return null;
    }

    //keybyte为加密密钥，长度为24字节
    //src为加密后的缓冲区（源）
    private byte[] decryptMode(byte[] keybyte, byte[] src) {
        try {
            SecretKey deskey = new SecretKeySpec(keybyte, Algorithm);
            Cipher c1 = Cipher.getInstance(Algorithm);
            c1.init(Cipher.DECRYPT_MODE, deskey);
            // Unlike encryptMode, any failure other than a missing algorithm or padding, such as a
            // wrong key or bad padding in the data, is rethrown as IllegalStateException.
            return c1.doFinal(src);
        } catch (NoSuchAlgorithmException e1) {
            if(log.isErrorEnabled())
            {
                log.error("加密算法("+Algorithm+")在此不可用（解密）："
                        ,e1);
            }
        } catch (NoSuchPaddingException e2) {
            if(log.isErrorEnabled())
            {
                log.error("填充机制未提供（解密）：",e2);
            }
        } catch (Exception e3) {
            if(log.isErrorEnabled())
            {
                log.error("解密时发生异常：",e3);
            }
            throw new IllegalStateException(e3);
        }
        return null;
    }
    
    
    /**
     * 根据密钥byte[]的长度生成指定长度的byte[]
     */
    public byte[] byteDataFormat(byte[] data){
        int newlen=0;
        int len=data.length;
        // Every branch ends at 24 bytes. A shorter key is filled out with the byte value padlen: 5
        // bytes give padlen 3 and newlen 16 + 5 + 3 = 24, with bytes 5 to 23 set to 3. A 16-byte
        // key gets padlen 8 and eight bytes of value 8.
        int padlen=8-len%8;
        if( 0<=len && len < 8 )
        {
            newlen=16+len+padlen;
        }else if( 8<=len && len < 16 )
        {
            newlen=8+len+padlen;
        }else if( 16<=len && len < 24 ){
            newlen=len+padlen;
        }else{
            // Keys of 24 bytes or more keep only their first 24 bytes, and the fill loop then runs
            // zero times.
            len=24;
            newlen=len;
        }
        byte[] newdata=new byte[newlen];
        System.arraycopy(data, 0, newdata, 0, len);
        for(int i=len;i<newlen;i++){
            newdata[i]=(byte)padlen;
        }
        return newdata;
    }
    
    /**
     * 测试用例
     */
    public static void main(String[] args) {
        // Demo run with a fixed 24-byte sample key and a mixed ASCII and Chinese text.
        String keyStr="123456781234567812345678";
        ThreeDES des = new ThreeDES();
        byte[] keyBytes=null;
        try {
            keyBytes = keyStr.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // 加密
        String szSrc = "This is a 3DES test. 测试";
        System.out.println("加密前的字符串:" + szSrc);
        byte[] encoded = null;
        try {
            encoded = des.encrypt(keyBytes, szSrc.getBytes("UTF-8"));
            // Prints the ciphertext decoded with the default charset, which serves only for
            // display.
            System.out.println("加密后的字符串:" + new String(encoded));
            
            // 解密
            byte[] srcBytes = des.decrypt(keyBytes, encoded);
            System.out.println("解密后的字符串:" + (new String(srcBytes,"UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    
    }
    
    
    public byte[] encrypt(byte[] keyByte,byte[] srcByte)
    {
    	byte[] encByte = null;
    	//如果密码为null，则返回原输入数据
    	if(keyByte == null)
    	{
    		if(log.isWarnEnabled())
    		{
    			log.warn("密钥为null，对输入数据不加密！");
    		}
    		return srcByte;
    	}else
    	{
    		// The key is normalized into a new array on every call, and the caller's array is left
    		// untouched.
    		byte[] key24Byte = byteDataFormat(keyByte);
    		encByte = encryptMode(key24Byte,srcByte);
    		return encByte;
    	}
    }
	    
    public byte[] decrypt(byte[] keyByte,byte[] srcByte)
    {
    	byte[] encByte = null;
    	//如果密码为null，则返回原输入数据
    	if(keyByte == null)
    	{
    		if(log.isWarnEnabled())
    		{
    			log.warn("密钥为null，对输入数据不解密！");
    		}
    		return srcByte;
    	}else
    	{
    		// Uses the same key normalization as encrypt, so the original key decrypts what
    		// encrypt produced.
    		byte[] key24Byte = byteDataFormat(keyByte);
    		encByte = decryptMode(key24Byte,srcByte);
    		return encByte;
    	}
    }
    
}
