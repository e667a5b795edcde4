/*
 * Checks that a plugin file matches a signature by hashing the file into a hex string, decrypting
 * the base64 signature with a public key built into the class, and comparing the two. One shared
 * instance is created lazily through Holder. Its constructor parses the key once and records
 * whether that worked, and a failed parse makes every later verification return false. verifyFile
 * computes the hash and passes it to verifySignature, which does the decryption and comparison.
 */
package com.qq.ads.comm.managers.plugin;

import android.text.TextUtils;
import android.util.Base64;

import com.qq.e.comm.util.GDTLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * 校验插件文件的有效性
 */
class SignatureVerifier {

    /**
     * Character data that decode reads back. The range from 0 to 219 holds the key text passed to
     * parsePublicKey.
     */
    private static short[] encoded = {3915, 3919, 3905, 3936, 3915, 3911, 3894, 3905, 3909, 3925, 3959, 3905, 3925,
            3919, 3940, 3893, 3906, 3927, 3907, 3908, 3911, 3927, 3923, 3911, 3911, 3890, 3905, 3912, 3911, 3906,
            3909, 3908, 3951, 3927, 3917, 3908, 3937, 3927, 3906, 3917, 3954, 3943, 3892, 3940, 3891, 3920, 3953,
            3891, 3935, 3949, 3921, 3918, 3909, 3911, 3948, 3890, 3956, 3916, 3909, 3953, 3925, 3892, 3892, 3889,
            3851, 3881, 3893, 3891, 3904, 3932, 3892, 3903, 3939, 3890, 3919, 3888, 3958, 3925, 3892, 3908, 3902,
            3964, 3925, 3959, 3892, 3924, 3937, 3908, 3958, 3934, 3923, 3955, 3915, 3937, 3889, 3945, 3932, 3904,
            3895, 3927, 3954, 3893, 3966, 3894, 3951, 3967, 3937, 3902, 3926, 3939, 3967, 3940, 3946, 3967, 3912,
            3939, 3909, 3924, 3908, 3888, 3937, 3919, 3915, 3939, 3950, 3904, 3922, 3950, 3939, 3851, 3895, 3935,
            3889, 3947, 3895, 3904, 3943, 3927, 3967, 3943, 3932, 3958, 3885, 3909, 3916, 3935, 3913, 3922, 3914,
            3915, 3890, 3881, 3922, 3918, 3917, 3958, 3903, 3923, 3944, 3938, 3956, 3907, 3937, 3916, 3881, 3891,
            3943, 3902, 3893, 3952, 3926, 3895, 3893, 3889, 3891, 3935, 3909, 3920, 3892, 3946, 3915, 3952, 3921,
            3911, 3924, 3956, 3912, 3946, 3908, 3939, 3958, 3890, 3924, 3912, 3851, 3944, 3907, 3925, 3923, 3916,
            3950, 3927, 3964, 3891, 3902, 3905, 3956, 3881, 3904, 3893, 3903, 3922, 3953, 3919, 3906, 3911, 3927,
            3911, 3908, 7400, 7401, 7419, 24090, -25645, 27142, 27672, 16716, 29964, 17866, -32765, -31752, 30835,
            26301, 26681, 30922, 28552, 18, 27, 106, 5256, 5257, 5275, 5360, 5349, 3772, 3723, 3723, 3734, 3723, 3758,
            3729, 3728, 3733, 3740, 3759, 3740, 3723, 3728, 3743, 3712, 3754, 3728, 3742, 3767, 3736, 3725, 3724, 3723,
            3740, 9050, 9065, 9086, 9061, 9066, 9077, 9004, 9054, 9065, 9087, 9081, 9056, 9080, 5121, 5120, 5137, 5199,
            3103, 3097, 3103, 3147, 3166, 3149, 3160, 3162, 3147, 3074};

    /**
     * 使用单例
     */
    static final class Holder {
        /**
         * The holder idiom delays construction, and with it the key parse, until INSTANCE is first
         * read. Class initialisation makes that single creation thread-safe.
         */
        public static final SignatureVerifier INSTANCE = new SignatureVerifier();
    }

    private static String decode(int start, int end, int key) {
        char[] chars = new char[(end - start)];
        for (int index = 0; index < end - start; index++) {
            chars[index] = (char) (encoded[start + index] ^ key);
        }
        return new String(chars);
    }
    /**
     * 验证签名和要比对的内容是否一致
     *
     * @param signedContent
     *            签名
     * @param matchingContent
     *            要比对的内容
     * @return 是否一致
     */
    public boolean verifySignature(String signedContent, String matchingContent) {

        boolean verified = false;

        String decryptedHash = null;

        // Names the charset used both to build the transformation string from cipherTransform and
        // to turn the decrypted bytes into text.
        String type = decode(239, 244, 5341);

        if (TextUtils.isEmpty(matchingContent)) {
            return verified;
        }

        if (!valid) {
            return false;
        }
        if (null != publicKey) {
            // Decode the base64 string
            byte[] data = Base64.decode(signedContent, 0);


            try {
                Cipher cipher = Cipher.getInstance(new String(cipherTransform, type));
                cipher.init(Cipher.DECRYPT_MODE, publicKey);

                byte[] cipherData = cipher.doFinal(data);

                // trim strips surrounding whitespace from the decrypted text before it is compared
                // with the hash string.
                decryptedHash = new String(cipherData, type).trim();

                verified = true;
            } catch (Throwable e) {
                GDTLogger.d(decode(244, 269, 3833));
            }
        }

        // Up to here, verified only means the decryption succeeded. The final result also requires
        // the decrypted text to equal matchingContent exactly, including letter case.
        verified = verified && matchingContent.equals(decryptedHash);
        // The debug log records the outcome together with both the expected and the decrypted hash
        // values.
        GDTLogger.d(
                decode(269, 282, 8972) + verified + decode(282, 286, 5234) + matchingContent + decode(286, 296,
                        3135) + decryptedHash);
        return verified;
    }

    /**
     * 检查插件文件是否和签名匹配
     */
    public boolean verifyFile(String signedContent, File pluginFile) {
        // A null or missing file returns false without reaching verifySignature.
        if (null != pluginFile && pluginFile.exists()) {
            String matchingHash = "";
            boolean fileExist = pluginFile.exists();
            if (fileExist) {
                InputStream is = null;
                try {
                    MessageDigest sha256 = MessageDigest.getInstance(decode(236, 239, 95));
                    is = new FileInputStream(pluginFile);

                    byte[] buffer = new byte[16 * 1024];
                    int len;

                    // Hashing 16 KB at a time keeps memory use flat however large the plugin is.
                    while ((len = is.read(buffer)) > 0) {
                        sha256.update(buffer, 0, len);
                    }

                    // If hashing throws, matchingHash stays empty, and verifySignature rejects it
                    // at its empty-content check.
                    matchingHash = HexEncoder.toHex(sha256.digest());
                } catch (Exception e) {
                    // 计算失败时按空摘要校验
                } finally {
                    if (null != is) {
                        try {
                            is.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
            return verifySignature(signedContent, matchingHash);
        }
        return false;
    }

    /**
     * valid becomes true only if parsePublicKey returns without throwing. Otherwise publicKey
     * stays null, and verifySignature checks valid before it touches the key.
     */
    private SignatureVerifier() {
        boolean valid = false;
        try {
            publicKey = parsePublicKey(decode(0, 219, 3846));
            valid = true;
        } catch (Throwable e) {
        }
        this.valid = valid;
    }

    private final boolean valid;
    private PublicKey publicKey;

    /**
     * Bytes of the cipher transformation name, turned into a string with the decoded charset on
     * each verification.
     */
    private static final byte[] cipherTransform = {82, 83, 65, 47, 69, 67, 66, 47, 80, 75, 67, 83, 49, 80, 97, 100, 100,
            105, 110, 103};

    /**
     * Each of the three expected failures is rethrown as a plain Exception with a decoded message.
     * Other exceptions pass through unchanged, and the constructor catches them all.
     */
    private PublicKey parsePublicKey(String base64PubKey) throws Exception {
        try {
            byte[] decodedKey = Base64.decode(base64PubKey, 0);
            return KeyFactory.getInstance(decode(219, 222, 7354)).generatePublic(
                    new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new Exception(decode(232, 236, 861));
        } catch (InvalidKeySpecException e) {
            throw new Exception(decode(228, 232, 5286));
        } catch (NullPointerException e) {
            throw new Exception(decode(222, 228, 3958));
        }
    }
}
