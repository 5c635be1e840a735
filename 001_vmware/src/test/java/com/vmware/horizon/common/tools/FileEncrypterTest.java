/*
 * Exercises FileEncrypter end to end: through its command line, through encryptFile and
 * decryptFile on files in a temporary folder, and on hand-built files in older formats. Each test
 * writes PLAIN to a file, encrypts it or builds an encrypted file, then decrypts and compares
 * bytes. decryptFile reports failure as -1 and success as a positive value.
 */
package com.vmware.horizon.common.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.horizon.com.vmware.idm.crypto.PBECipher;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class FileEncrypterTest {

    /**
     * Two lines with newlines, so a round trip that altered line endings would fail the byte
     * comparison.
     */
    private static final byte[] PLAIN = "top secret\nsecond line\n".getBytes(StandardCharsets.UTF_8);

    @TempDir
    Path dir;

    @Test
    void mainEncryptsAndDecryptsBack() throws Exception {
        Path in = Files.write(dir.resolve("data.txt"), PLAIN);
        FileEncrypter.main(new String[] {"-i", in.toString(), "-p", "s3cret"});
        // Without -o, the encrypted output is written next to the input with .enc appended.
        Path enc = dir.resolve("data.txt.enc");
        // Only the size is checked here; the decryption below proves the contents.
        assertTrue(Files.size(enc) > PLAIN.length);

        FileEncrypter.main(new String[] {"-d", "-i", enc.toString(), "-p", "s3cret", "-o", dir.resolve("out").toString()});
        assertArrayEquals(PLAIN, Files.readAllBytes(dir.resolve("out")));
    }

    @Test
    void wrongPasswordAndUnknownVersionFail() throws Exception {
        Path in = Files.write(dir.resolve("data.txt"), PLAIN);
        Path enc = dir.resolve("data.enc");
        FileEncrypter encrypter = new FileEncrypter();
        assertTrue(encrypter.encryptFile("right", in.toFile(), enc.toFile()) > 0);
        assertEquals(-1, encrypter.decryptFile("wrong", enc.toFile(), dir.resolve("a").toFile()));

        byte[] bytes = Files.readAllBytes(enc);
        // Byte 1 is the low byte of the big-endian two-byte version at the start of the file, so
        // this gives decryptFile a version it refuses with -1.
        bytes[1] = 9;
        Files.write(enc, bytes);
        assertEquals(-1, encrypter.decryptFile("right", enc.toFile(), dir.resolve("b").toFile()));
    }

    @ParameterizedTest
    @CsvSource({"1, AES", "2, PBKDF2"})
    void legacyVersionsDecrypt(short version, PBECipher.PBE pbe) throws Exception {
        PBECipher pbeCipher = new PBECipher(PBECipher.CipherAlg.AES_CCM, pbe);
        byte[] salt = pbeCipher.generateSalt();
        byte[] iv = pbeCipher.generateIv();
        int ic = 10001;
        Cipher cipher = pbeCipher.getCipher();
        cipher.init(Cipher.ENCRYPT_MODE, pbeCipher.generateKey("old", ic, salt), new IvParameterSpec(iv));

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(ByteBuffer.allocate(2).putShort(version).array());
        file.write(salt);
        file.write(iv);
        file.write(ByteBuffer.allocate(4).putInt(ic).array());
        file.write(cipher.doFinal(PLAIN));
        Path enc = Files.write(dir.resolve("legacy.enc"), file.toByteArray());

        Path out = dir.resolve("legacy.dec");
        assertTrue(new FileEncrypter().decryptFile("old", enc.toFile(), out.toFile()) > 0);
        assertArrayEquals(PLAIN, Files.readAllBytes(out));
    }
}
