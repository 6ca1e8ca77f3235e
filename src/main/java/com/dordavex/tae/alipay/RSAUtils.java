/*
 * Decrypts data that was encrypted with the matching RSA private key. The public key is read from
 * Base64 X.509 text, and the ciphertext is fed to the cipher one key-sized block at a time, with
 * the plaintext blocks joined in order.
 */
package com.dordavex.tae.alipay;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSAUtils {

    private static final String CIPHER = "RSA/ECB/PKCS1Padding";

    /**
     * 用 Base64 公钥解密；密文按密钥长度分块逐块解密
     */
    public static byte[] decryptByPublicKey(byte[] encryptedData, String publicKey) throws Exception {
        RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64Utils.decode(publicKey)));
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, key);
        // The block size is the modulus length in bytes, rounded up. A 1024-bit key gives
        // (1024+7)/8 = 128, so 256 bytes of ciphertext decrypt as two blocks.
        int block = (key.getModulus().bitLength() + 7) / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < encryptedData.length; offset += block) {
            // A short trailing block is passed as it is; if it is not a whole RSA block, doFinal
            // throws and the exception reaches the caller.
            out.write(cipher.doFinal(encryptedData, offset, Math.min(block, encryptedData.length - offset)));
        }
        return out.toByteArray();
    }
}
