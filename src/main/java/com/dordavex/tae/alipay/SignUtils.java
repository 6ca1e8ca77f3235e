/*
 * Signs text with SHA1withRSA using a Base64 PKCS#8 private key and returns the signature as
 * standard Base64. Any failure is printed and turns into null.
 */
package com.dordavex.tae.alipay;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

public class SignUtils {

    private static final String ALGORITHM = "RSA";

    private static final String SIGN_ALGORITHMS = "SHA1WithRSA";

    /**
     * 用 PKCS8 格式（Base64）的 RSA 私钥对 content 签名，返回 Base64 签名；失败时返回 null
     */
    public static String sign(String content, String privateKey) {
        try {
            PrivateKey priKey = KeyFactory.getInstance(ALGORITHM)
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64Utils.decode(privateKey)));
            java.security.Signature signature = java.security.Signature.getInstance(SIGN_ALGORITHMS);
            signature.initSign(priKey);
            // The content is hashed as UTF-8, so the verifier must hash the same UTF-8 bytes, or
            // any non-ASCII text will not verify.
            signature.update(content.getBytes("UTF-8"));
            // The basic encoder adds no line breaks, so the signature stays on one line.
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
