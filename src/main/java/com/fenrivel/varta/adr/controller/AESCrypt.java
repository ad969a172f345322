package com.fenrivel.varta.adr.controller;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads and writes the AES Crypt file format (version 2), which the PBX uses for the encrypted
 * configuration files (.aes) and the encrypted feature requests.
 * <p>
 * Layout: "AES", version, reserved byte, extensions (each a 2-byte big-endian length and its
 * bytes, ended by a zero length), IV1 (16), E(key1, IV1)[IV2 + key2] (48), HMAC1 (32), the
 * AES-256-CBC ciphertext made with key2 and IV2, one byte holding the plain length modulo 16, and
 * HMAC2 (32). key1 is SHA-256 applied 8192 times to (IV1 padded to 32 bytes + the UTF-16LE
 * password).
 */
public class AESCrypt {

    private static final int BLOCK = 16;
    private static final int KEY_SIZE = 32;
    private static final int HMAC_SIZE = 32;
    private static final int KDF_ROUNDS = 8192;
    private static final String CREATED_BY = "CREATED_BY";
    private static final String CREATOR = "varta";

    private final byte[] password;
    private final SecureRandom random = new SecureRandom();

    public AESCrypt(String password) {
        this.password = password.getBytes(StandardCharsets.UTF_16LE);
    }

    /**
     * Encrypts the whole input stream into out. Only version 2 is written.
     */
    public void encrypt(int version, InputStream in, OutputStream out) throws IOException, GeneralSecurityException {
        if (version != 2) {
            throw new GeneralSecurityException("Unsupported AES Crypt version " + version);
        }
        byte[] iv1 = randomBytes(BLOCK);
        byte[] iv2 = randomBytes(BLOCK);
        byte[] key2 = randomBytes(KEY_SIZE);
        byte[] key1 = deriveKey(iv1);

        // Header with the creator extension and the empty 128-byte extension container.
        out.write(new byte[]{'A', 'E', 'S', 2, 0});
        byte[] creator = (CREATED_BY + '\0' + CREATOR).getBytes(StandardCharsets.US_ASCII);
        writeShort(out, creator.length);
        out.write(creator);
        writeShort(out, 128);
        out.write(new byte[128]);
        writeShort(out, 0);
        out.write(iv1);

        Cipher keyCipher = cipher(Cipher.ENCRYPT_MODE, key1, iv1);
        byte[] ivAndKey = new byte[BLOCK + KEY_SIZE];
        System.arraycopy(iv2, 0, ivAndKey, 0, BLOCK);
        System.arraycopy(key2, 0, ivAndKey, BLOCK, KEY_SIZE);
        byte[] encIvAndKey = keyCipher.doFinal(ivAndKey);
        out.write(encIvAndKey);
        out.write(hmac(key1).doFinal(encIvAndKey));

        Cipher dataCipher = cipher(Cipher.ENCRYPT_MODE, key2, iv2);
        Mac dataMac = hmac(key2);
        byte[] block = new byte[BLOCK];
        int lastSize = 0;
        int n;
        while ((n = readBlock(in, block)) > 0) {
            lastSize = n % BLOCK;
            if (n < BLOCK) {
                // The last, short block is padded with the number of missing bytes.
                Arrays.fill(block, n, BLOCK, (byte) (BLOCK - n));
            }
            byte[] enc = dataCipher.update(block);
            dataMac.update(enc);
            out.write(enc);
            if (n < BLOCK) {
                break;
            }
        }
        out.write(lastSize);
        out.write(dataMac.doFinal());
        out.flush();
    }

    /**
     * Decrypts an AES Crypt stream of inSize bytes into out. The size is needed because the
     * ciphertext is followed by the length byte and the HMAC. A wrong password or altered data
     * throws GeneralSecurityException.
     */
    public void decrypt(long inSize, InputStream in, OutputStream out) throws IOException, GeneralSecurityException {
        DataInputStream input = new DataInputStream(in);
        byte[] head = new byte[5];
        input.readFully(head);
        if (head[0] != 'A' || head[1] != 'E' || head[2] != 'S') {
            throw new GeneralSecurityException("Not an AES Crypt stream");
        }
        if (head[3] != 2) {
            throw new GeneralSecurityException("Unsupported AES Crypt version " + head[3]);
        }
        long consumed = head.length;
        int extLength;
        while ((extLength = input.readUnsignedShort()) != 0) {
            input.readFully(new byte[extLength]);
            consumed += 2 + extLength;
        }
        consumed += 2;

        byte[] iv1 = new byte[BLOCK];
        input.readFully(iv1);
        byte[] encIvAndKey = new byte[BLOCK + KEY_SIZE];
        input.readFully(encIvAndKey);
        byte[] hmac1 = new byte[HMAC_SIZE];
        input.readFully(hmac1);
        consumed += BLOCK + encIvAndKey.length + HMAC_SIZE;

        byte[] key1 = deriveKey(iv1);
        if (!MessageDigest.isEqual(hmac1, hmac(key1).doFinal(encIvAndKey))) {
            throw new GeneralSecurityException("Message has been altered or password incorrect");
        }
        byte[] ivAndKey = cipher(Cipher.DECRYPT_MODE, key1, iv1).doFinal(encIvAndKey);
        byte[] iv2 = Arrays.copyOfRange(ivAndKey, 0, BLOCK);
        byte[] key2 = Arrays.copyOfRange(ivAndKey, BLOCK, BLOCK + KEY_SIZE);

        long cipherLength = inSize - consumed - 1 - HMAC_SIZE;
        if (cipherLength < 0 || cipherLength % BLOCK != 0) {
            throw new GeneralSecurityException("Input size does not match the AES Crypt layout");
        }
        Cipher dataCipher = cipher(Cipher.DECRYPT_MODE, key2, iv2);
        Mac dataMac = hmac(key2);
        byte[] block = new byte[BLOCK];
        byte[] lastPlain = null;
        for (long done = 0; done < cipherLength; done += BLOCK) {
            input.readFully(block);
            dataMac.update(block);
            // Each block is written once the next one is known, so the last can be cut.
            if (lastPlain != null) {
                out.write(lastPlain);
            }
            lastPlain = dataCipher.update(block);
        }
        int lastSize = input.readUnsignedByte() & 0x0F;
        byte[] hmac2 = new byte[HMAC_SIZE];
        input.readFully(hmac2);
        if (!MessageDigest.isEqual(hmac2, dataMac.doFinal())) {
            throw new GeneralSecurityException("Message has been altered or password incorrect");
        }
        if (lastPlain != null) {
            out.write(lastPlain, 0, lastSize == 0 ? BLOCK : lastSize);
        }
        out.flush();
    }

    private byte[] deriveKey(byte[] iv) throws GeneralSecurityException {
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        byte[] digest = new byte[KEY_SIZE];
        System.arraycopy(iv, 0, digest, 0, iv.length);
        for (int i = 0; i < KDF_ROUNDS; i++) {
            sha256.reset();
            sha256.update(digest);
            sha256.update(password);
            digest = sha256.digest();
        }
        return digest;
    }

    private static Cipher cipher(int mode, byte[] key, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    private static Mac hmac(byte[] key) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac;
    }

    private byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        random.nextBytes(bytes);
        return bytes;
    }

    private static void writeShort(OutputStream out, int value) throws IOException {
        out.write((value >> 8) & 0xFF);
        out.write(value & 0xFF);
    }

    /**
     * Fills block as far as the stream allows and returns the count; 0 at the end.
     */
    private static int readBlock(InputStream in, byte[] block) throws IOException {
        int total = 0;
        while (total < block.length) {
            int n = in.read(block, total, block.length - total);
            if (n < 0) {
                break;
            }
            total += n;
        }
        return total;
    }
}
