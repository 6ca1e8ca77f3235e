/*
 * Decodes Base64 text with the MIME decoder, which skips line breaks and other characters outside
 * the alphabet.
 */
package com.dordavex.tae.alipay;

import java.util.Base64;

public class Base64Utils {

    /**
     * 解码 Base64 文本，忽略换行、回车等非编码字符
     */
    public static byte[] decode(String base64) {
        return Base64.getMimeDecoder().decode(base64);
    }
}
