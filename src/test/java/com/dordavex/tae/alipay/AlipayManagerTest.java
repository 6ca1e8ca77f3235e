/*
 * Exercises the payment manager with one 1024-bit RSA key pair. The tests cover the quoting and
 * URL encoding of the order string; a quick pay whose logged payInfo must carry a signature the
 * public key verifies; and the toast chosen for each result status, shown on the newest activity
 * passed to getInstance. They also decrypt a key text whose three parts getalipayKey returns by
 * index. After each test, PayTask answers 6001 again.
 */
package com.dordavex.tae.alipay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;
import com.dordavex.gamebox.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class AlipayManagerTest {

    /**
     * Generated once when the class loads and shared by every test, so signatures and ciphertexts
     * made with one half check against the other.
     */
    private static final KeyPair KEYS = keyPair();

    private static KeyPair keyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // At 1024 bits each RSA block is 128 bytes, which sets the 117-byte plaintext chunks
            // used below.
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each test instance sets up a new MainActivity and hands it to getInstance.
     */
    private final AlipayManager manager =
            AlipayManager.getInstance(Robolectric.buildActivity(MainActivity.class).setup().get());

    @After
    public void unpaidAgain() {
        // Resets the status after each test so that a 9000 or 8000 answer set by one test doesn't
        // carry into the next.
        PayTask.answerWith("6001");
    }

    private String payAndWaitForToast(String status) throws Exception {
        PayTask.answerWith(status);
        // Clearing earlier toasts makes the loop wait for the toast this payment produces.
        ShadowToast.reset();
        // getEncoded on an RSA private key gives PKCS#8 bytes, so the Base64 text is the format
        // SignUtils reads.
        String privateKey = Base64.getEncoder().encodeToString(KEYS.getPrivate().getEncoded());
        manager.alipayQuickPay("Gold", "100 gold", "T1", "6.00",
                "http://127.0.0.1/notify", "2088", "seller@example.com", privateKey);
        // The toast arrives asynchronously, so the loop polls up to 250 times at 20 ms, about 5
        // seconds, idling the main looper each round. It returns null if no toast appears.
        for (int i = 0; i < 250 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void orderInfoQuotesFieldsAndEncodesNotifyUrl() {
        // Every value is wrapped in double quotes, and only the notify URL is percent-encoded: ':'
        // becomes %3A, '/' %2F, '?' %3F and '=' %3D. The fixed fields follow in the order shown.
        assertEquals("partner=\"2088\"&seller_id=\"s@x.com\"&out_trade_no=\"T1\"&subject=\"Gold\""
                        + "&body=\"100 gold\"&total_fee=\"6.00\"&notify_url=\"http%3A%2F%2F127.0.0.1%2Fn%3Fa%3D1\""
                        + "&service=\"mobile.securitypay.pay\"&payment_type=\"1\"&_input_charset=\"utf-8\""
                        + "&it_b_pay=\"30m\"&return_url=\"m.alipay.com\"",
                manager.getOrderInfo("Gold", "100 gold", "T1", "6.00", "http://127.0.0.1/n?a=1", "2088", "s@x.com"));
    }

    @Test
    public void quickPaySendsVerifiableSignatureAndToastsUnpaid() throws Exception {
        // Clearing the log leaves only this payment's payInfo line under tag kk.
        ShadowLog.clear();
        assertEquals("支付失败", payAndWaitForToast("6001"));

        String payInfo = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("kk")) {
            if (item.msg.startsWith("payInfo = ")) {
                payInfo = item.msg.substring("payInfo = ".length());
            }
        }
        // payInfo is the order string, then &sign="…", then &sign_type="RSA". The offset 7 is the
        // length of &sign=", so sign runs from there to the next quote.
        int at = payInfo.indexOf("&sign=\"");
        String order = payInfo.substring(0, at);
        String sign = payInfo.substring(at + 7, payInfo.indexOf('"', at + 7));
        assertTrue(payInfo.endsWith("\"&sign_type=\"RSA\""));
        Signature verifier = Signature.getInstance("SHA1WithRSA");
        verifier.initVerify(KEYS.getPublic());
        verifier.update(order.getBytes("UTF-8"));
        // The signature is URL-encoded inside payInfo, so it is URL-decoded and then
        // Base64-decoded before being checked against the UTF-8 bytes of the order.
        assertTrue(verifier.verify(Base64.getDecoder().decode(URLDecoder.decode(sign, "UTF-8"))));
    }

    @Test
    public void resultStatusPicksTheToastOnTheLatestActivity() throws Exception {
        // An activity handed to getInstance later must be the one the toast appears on; the
        // toast's context is read from its mContext field by reflection.
        Activity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlipayManager.getInstance(later);
        assertEquals("支付成功", payAndWaitForToast("9000"));
        assertSame(later, ReflectionHelpers.getField(ShadowToast.getLatestToast(), "mContext"));
        assertEquals("支付结果确认中", payAndWaitForToast("8000"));
    }

    @Test
    public void keyTextDecryptsBlockByBlockIntoItsThreeParts() throws Exception {
        // publicKey is a static field. It is swapped for the test key's MIME Base64 text, whose
        // line breaks Base64Utils.decode skips, and the previous value is restored in finally.
        Field publicKey = AlipayManager.class.getDeclaredField("publicKey");
        publicKey.setAccessible(true);
        Object codeKey = publicKey.get(null);
        publicKey.set(null, Base64.getMimeEncoder().encodeToString(KEYS.getPublic().getEncoded()));
        try {
            String rsaPrivate = Base64.getEncoder().encodeToString(KEYS.getPrivate().getEncoded());
            // The asserts below show that index 0 returns the value after agentid$, index 1 the
            // value after tokenid$, and index 2 the value after billno$.
            byte[] plain = ("billno$" + rsaPrivate + "&agentid$2088&tokenid$seller@example.com").getBytes("UTF-8");
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // Encrypting with the private key pairs with decryptByPublicKey.
            cipher.init(Cipher.ENCRYPT_MODE, KEYS.getPrivate());
            ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
            // PKCS#1 v1.5 padding takes 11 of the 128 bytes, leaving at most 117 per chunk. The
            // embedded private key makes the text far longer than that, so it spans several
            // 128-byte blocks, which exercises block-by-block decryption.
            for (int offset = 0; offset < plain.length; offset += 117) {
                encrypted.write(cipher.doFinal(plain, offset, Math.min(117, plain.length - offset)));
            }
            String text = Base64.getMimeEncoder().encodeToString(encrypted.toByteArray());

            assertEquals("2088", manager.getalipayKey(text, 0));
            assertEquals("seller@example.com", manager.getalipayKey(text, 1));
            assertEquals(rsaPrivate, manager.getalipayKey(text, 2));
            // Text that is not ciphertext for this key returns null instead of throwing.
            assertNull(manager.getalipayKey("bm90IGEga2V5", 0));
        } finally {
            publicKey.set(null, codeKey);
        }
    }
}
