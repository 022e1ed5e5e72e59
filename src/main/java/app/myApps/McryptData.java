/*
 * Turns text into hex of its AES-CBC ciphertext and back, using the key's bytes as both key and
 * IV. Plaintext is zero-padded to whole 16-byte blocks before encrypting, and trailing zero bytes
 * are stripped after decrypting. Both directions get a fresh Cipher from cipher() on each call,
 * and both return null on any exception.
 */
package app.myApps;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The panel's encoding: AES in CBC mode with mcrypt-style zero padding (the key is also the IV),
 * the cipher bytes written as hex.
 */
public class McryptData {

    private final SecretKeySpec keySpec;
    private final IvParameterSpec ivSpec;

    public McryptData(String secretKey) {
        // The same bytes also serve as the IV, which CBC requires to be 16 bytes, so cipher()
        // initialises only for a 16-byte key; with any other length encrypt and decrypt return
        // null.
        byte[] key = secretKey.getBytes(StandardCharsets.UTF_8);
        keySpec = new SecretKeySpec(key, "AES");
        ivSpec = new IvParameterSpec(key);
    }

    public String encrypt(String text) {
        try {
            byte[] plain = text.getBytes(StandardCharsets.UTF_8);
            // Rounds up to a multiple of 16, with the rest left as zeros: 20 bytes of text give
            // (20+15)/16*16 = 32. Empty text gives zero bytes and an empty hex string.
            byte[] padded = new byte[(plain.length + 15) / 16 * 16];
            System.arraycopy(plain, 0, padded, 0, plain.length);
            StringBuilder hex = new StringBuilder();
            for (byte b : cipher(Cipher.ENCRYPT_MODE).doFinal(padded)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null when the text is not hex of this key's cipher.
     */
    public String decrypt(String hex) {
        try {
            // Reads two hex digits per byte, so an odd trailing digit is ignored. Non-hex input,
            // or a length that is not whole 16-byte blocks, throws and leads to the null return.
            byte[] data = new byte[hex.length() / 2];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            byte[] plain = cipher(Cipher.DECRYPT_MODE).doFinal(data);
            int end = plain.length;
            // Strips the zero padding; text that really ended in zero bytes loses those bytes as
            // well.
            while (end > 0 && plain[end - 1] == 0) {
                end--;
            }
            return new String(plain, 0, end, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, keySpec, ivSpec);
        return cipher;
    }
}
