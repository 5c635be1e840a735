/*
 * Encrypts or decrypts a file with a password, either from the command line or through its public
 * methods. main parses the options and takes the password from an argument, an environment
 * variable or the first line of a file. It then calls encryptFile or decryptFile, which open the
 * files and hand the streams to encryptStream or decryptStream. Encrypted output is a header (a
 * two-byte version, the salt, the IV and a four-byte iteration count) followed by ciphertext, and
 * decryption reads that header back in the same order to rebuild the key. Each reported failure
 * goes to standard error and comes back as -1.
 */
package com.vmware.horizon.common.tools;

import com.vmware.horizon.com.vmware.idm.crypto.PBECipher;
import com.vmware.horizon.random.SecureRandomUtils;
import com.vmware.horizon.security.SecurityProviderHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.jcajce.io.CipherOutputStream;

/**
 * Standalone utility class for encrypting/decrypting files
 * with a password.
 */
public class FileEncrypter {

    /**
     * Version written into every new header and the key into cipherConfig used for encryption;
     * decryption accepts any version present in the map.
     */
    private static final int PASSWORD_VERSION = 3;
    /**
     * Iteration counts run from IC_BASE to IC_BASE + IC_RANGE - 1, that is 10000 to 13999; see
     * getIc.
     */
    private static final int IC_BASE = 10000;
    private static final int IC_RANGE = 4000;
    /**
     * Appended after a dot to the input path when no output file is given, so data.txt becomes
     * data.txt.enc when encrypting or data.txt.dec when decrypting.
     */
    private static final String ENCRYPTED_EXTENSION = "enc";
    private static final String DECRYPTED_EXTENSION = "dec";
    /**
     * Header field widths: the version is written as a short and the iteration count as an int,
     * both big-endian by ByteBuffer's default, so decryptStream must read exactly these sizes.
     */
    private static final int VERSION_SIZE = 2; // short in bytes
    private static final int IC_SIZE = 4; // int in bytes

    /**
     * Shared by getIc and by both cipher init calls.
     */
    private static final SecureRandom secureRandom = SecureRandomUtils.getSecureRandomInstance();
    /**
     * Maps a header version number to its cipher settings; filled once in the static block and
     * only read afterwards.
     */
    private static final Map<Integer, PBECipher> cipherConfig = new HashMap<Integer, PBECipher>();

    // Initialize the list of ciphers that we can use to support legacy passwords
    static {
        // Runs once when the class loads, ahead of building the cipher entries below.
        SecurityProviderHelper.initializeSecurityProvider();

        // encryptStream never picks versions 1 or 2; they are reached only when decryptStream
        // reads 1 or 2 from a header.
        cipherConfig.put(1, new PBECipher(PBECipher.CipherAlg.AES_CCM, PBECipher.PBE.AES));
        cipherConfig.put(2, new PBECipher(PBECipher.CipherAlg.AES_CCM, PBECipher.PBE.PBKDF2));
        cipherConfig.put(PASSWORD_VERSION, new PBECipher(PBECipher.CipherAlg.AES_GCM, PBECipher.PBE.PBKDF2));
    }

    public static void main(String[] args) {
        /*
         * Parses the input file, output file, password source and
         * encrypt/decrypt mode.
         */
        Options options = new Options();

        // Each pair holds the long name then the single-letter name; index 0 is used for lookups
        // on cmd and index 1 as the short flag.
        final String[] IN_FILE_OPTION = {"inFile", "i"};
        final String[] OUT_FILE_OPTION = {"outFile", "o"};
        final String[] ENCRYPT_OPTION = {"encrypt", "e"};
        final String[] DECRYPT_OPTION = {"decrypt", "d"};
        final String[] PASSWORD_OPTION = {"password", "p"};
        final String[] PASSWORD_FILE_OPTION = {"passwordFile", "f"};
        final String[] PASSWORD_ENV_OPTION = {"passwordEnv", "E"};

        Option inFileOption = new Option(IN_FILE_OPTION[1], IN_FILE_OPTION[0], true,
                "input file");
        // Parsing fails when -i is absent.
        inFileOption.setRequired(true);
        options.addOption(inFileOption);

        options.addOption(new Option(OUT_FILE_OPTION[1], OUT_FILE_OPTION[0], true,
                "output file"));

        // The group admits only one of -p, -f and -E, and setRequired makes one of them mandatory,
        // so parsing fails with none or with two.
        OptionGroup passwordOptions = new OptionGroup()
                .addOption(new Option(PASSWORD_OPTION[1], PASSWORD_OPTION[0], true, "password"))
                .addOption(new Option(PASSWORD_FILE_OPTION[1], PASSWORD_FILE_OPTION[0], true,
                        "password file"))
                .addOption(new Option(PASSWORD_ENV_OPTION[1], PASSWORD_ENV_OPTION[0], true,
                        "password environment variable"));
        passwordOptions.setRequired(true);
        options.addOptionGroup(passwordOptions);

        // Encrypt and decrypt exclude each other, but neither is required.
        options.addOptionGroup(new OptionGroup()
                .addOption(new Option(ENCRYPT_OPTION[1], ENCRYPT_OPTION[0], false,
                        "encrypt file (default)"))
                .addOption(new Option(DECRYPT_OPTION[1], DECRYPT_OPTION[0], false,
                        "decrypt file")));

        CommandLineParser parser = new DefaultParser();
        HelpFormatter formatter = new HelpFormatter();
        CommandLine cmd;

        try {
            cmd = parser.parse(options, args);
        } catch (ParseException e) {
            System.out.println(e.getMessage());
            formatter.printHelp("FileEncrypter", options);
            System.exit(1);
            // The return after System.exit lets the compiler treat cmd as definitely assigned
            // below.
            return;
        }

        String password = null;
        if (cmd.hasOption(PASSWORD_OPTION[0])) {
            password = cmd.getOptionValue(PASSWORD_OPTION[0]);
        } else if (cmd.hasOption(PASSWORD_ENV_OPTION[0])) {
            // The option value names an environment variable; its value, null when unset, becomes
            // the password.
            password = System.getenv(cmd.getOptionValue(PASSWORD_ENV_OPTION[0]));
        } else {
            try (BufferedReader br = new BufferedReader(
                    new FileReader(cmd.getOptionValue(PASSWORD_FILE_OPTION[0])))) {
                // Only the first line of the file is used; an empty file yields null, which the
                // blank check below rejects.
                password = br.readLine();
            } catch (FileNotFoundException e) {
                System.err.println("password file not found.");
                System.exit(1);
            } catch (IOException e) {
                System.err.println("Failure reading password file.");
                System.exit(1);
            }
        }

        // Rejects null from an unset variable or empty file, and also whitespace-only passwords.
        if (StringUtils.isBlank(password)) {
            System.err.println("Failed to set password.");
            System.exit(1);
        }

        File inFile = new File(cmd.getOptionValue(IN_FILE_OPTION[0]));
        if (!inFile.exists()) {
            System.err.println("File [" + inFile.getAbsolutePath() + "] does not exist.");
            System.exit(1);
        }

        // Parse out encrypt/decrypt mode. Defaults to encrypt
        boolean encrypting = true;
        if (cmd.hasOption(DECRYPT_OPTION[0])) {
            encrypting = false;
        }

        // Parse out the output file option
        File outFile = new File(cmd.getOptionValue(OUT_FILE_OPTION[0], inFile.getAbsolutePath() + '.'
                + (encrypting ? ENCRYPTED_EXTENSION : DECRYPTED_EXTENSION)));

        long bytes = 0;
        if (encrypting) {
            System.out
                    .println("Encrypting: " + inFile.getAbsolutePath() + " to " + outFile.getAbsolutePath());
            bytes = new FileEncrypter().encryptFile(password, inFile, outFile);
        } else {
            System.out
                    .println("Decrypting: " + inFile.getAbsolutePath() + " to " + outFile.getAbsolutePath());
            bytes = new FileEncrypter().decryptFile(password, inFile, outFile);
        }

        // Both methods signal failure with -1, so any negative count means failure; zero still
        // prints success.
        if (bytes < 0) {
            System.err.println("ERROR: Operation failed.");
            System.exit(1);
        } else {
            System.out.println("Success: processed " + bytes + " bytes");
        }

    }

    /**
     * Encrypt the given file to outFile using the given password.
     *
     * @param passphrase password used to encrypt file
     * @param inFile     file to encrypt
     * @param outFile    encrypted file
     * @return number of bytes written or -1 if failed
     */
    public long encryptFile(@Nonnull String passphrase, File inFile, File outFile) {
        long bytes = -1;
        // Opened with append set to false, so an existing output file is truncated before anything
        // is written.
        try (FileOutputStream outputStream = new FileOutputStream(outFile, false);) {

            try (FileInputStream fileInputStream = new FileInputStream(inFile);) {

                bytes = encryptStream(passphrase, fileInputStream, outputStream);
                // An empty output file after the copy is treated as failure even when
                // encryptStream returned a count.
                if (outFile.length() == 0) {
                    bytes = -1;
                    System.err.println("Failed to encrypt file.");
                }

                return bytes;
            }
        } catch (IOException | NullPointerException | IllegalArgumentException e) {
            System.err.println("Failed to encrypt file: " + e.getMessage());
            return -1;
        }
    }

    /**
     * Encrypt the given input stream and write to the output stream using the given password. The output
     * stream is closed when done.
     *
     * @param passphrase   password used to encrypt file
     * @param inputStream  input stream to encrypt
     * @param outputStream -- stream to write encrypted data
     * @return number of bytes written or -1 if failed
     */
    public long encryptStream(@Nonnull String passphrase, InputStream inputStream,
                                                OutputStream outputStream) {
        long bytes = -1;
        // A fresh random iteration count for each call; it is stored in the header so decryption
        // can derive the same key.
        int ic = getIc();

        try {
            PBECipher pbeCipher = cipherConfig.get(PASSWORD_VERSION);

            Cipher cipher = pbeCipher.getCipher();
            // The IV and salt come from the PBECipher and are written into the header for
            // decryptStream to read back.
            byte[] ivArray = pbeCipher.generateIv();
            byte[] saltArray = pbeCipher.generateSalt();
            IvParameterSpec ivSpec = new IvParameterSpec(ivArray);
            SecretKey aesKey = pbeCipher.generateKey(passphrase, ic, saltArray);
            cipher.init(Cipher.ENCRYPT_MODE, aesKey, ivSpec, secureRandom);
            // CipherInputStream encrypts only as copyLarge pulls from it, so the header below
            // reaches the output before any ciphertext; its order (version, salt, IV, iteration
            // count) must match the reads in decryptStream.
            CipherInputStream cipherInputStream = new CipherInputStream(inputStream, cipher);

            outputStream.write(ByteBuffer.allocate(VERSION_SIZE).putShort((short) PASSWORD_VERSION).array());

            outputStream.write(saltArray);

            outputStream.write(ivArray);

            outputStream.write(ByteBuffer.allocate(IC_SIZE).putInt(ic).array());
            // The count is the ciphertext bytes read from the cipher stream; the header bytes are
            // not included.
            bytes = IOUtils.copyLarge(cipherInputStream, outputStream);

            outputStream.flush();
            // Closing here, as the javadoc states, means a caller must not write to outputStream
            // after this returns.
            outputStream.close();

            return bytes;
        } catch (IOException | InvalidKeySpecException | InvalidKeyException | InvalidAlgorithmParameterException
                | NullPointerException | IllegalArgumentException | NoSuchAlgorithmException e) {
            System.err.println("Failed to encrypt file: " + e.getMessage());
            return bytes;
        }
    }

    /**
     * Decrypt the given encrypted file to outFile.
     *
     * @param passphrase password used to decrypt file
     * @param inFile     encrypted file
     * @param outFile    decrypted file
     * @return number of bytes processed or -1 if failed
     */
    public long decryptFile(@Nonnull String passphrase, File inFile, File outFile) {
        long bytes = -1;

        try (FileInputStream inputStream = new FileInputStream(inFile);) {

            try (FileOutputStream outputStream = new FileOutputStream(outFile, false);) {

                bytes = decryptStream(passphrase, inputStream, outputStream);
                if (bytes < 0) {
                    System.err.println("Failed to decrypt file.");
                }

                return bytes;
            }
        } catch (IOException | NullPointerException | IllegalArgumentException e) {
            System.err.println("Failed to decrypt file: " + e.getMessage());
            return -1;
        }
    }

    public long decryptStream(@Nonnull String passphrase, InputStream inputStream,
                                                OutputStream outputStream) {
        try {
            // First read our password version
            byte[] version = new byte[VERSION_SIZE];
            inputStream.read(version);
            // Two big-endian bytes become the version, so bytes 00 03 give version 3.
            int passwordVersion = ByteBuffer.wrap(version).asShortBuffer().get();

            // Now that we have our password version we can initialize our cipher
            PBECipher pbeCipher = cipherConfig.get(passwordVersion);
            // An unknown version, such as from a file this class did not write, stops before any
            // key derivation.
            if (pbeCipher == null) {
                System.err.println("Unsupported encryption version.");
                return -1;
            }

            Cipher cipher = pbeCipher.getCipher();

            // Read out our salt
            byte[] saltArray = pbeCipher.getSaltArray();
            // The length of the array from getSaltArray decides how many header bytes are taken as
            // salt; it has to equal what generateSalt produced for the same version, or the IV and
            // iteration count are read from the wrong offsets.
            inputStream.read(saltArray);

            // Read out our IV
            byte[] ivArray = pbeCipher.getIvArray();
            // As with the salt, the array length from getIvArray fixes how many bytes are consumed
            // as IV.
            inputStream.read(ivArray);

            // Read out our iteration count and then initialize our secret key
            byte[] ic = new byte[IC_SIZE];
            inputStream.read(ic);
            // Four big-endian bytes give the count, so 00 00 27 10 gives 10000.
            int iterationCount = ByteBuffer.wrap(ic).asIntBuffer().get();

            IvParameterSpec ivSpec = new IvParameterSpec(ivArray);
            // The key matches the one used for encryption only when passphrase, salt and iteration
            // count all match the header's values.
            SecretKey aesKey = pbeCipher.generateKey(passphrase, iterationCount, saltArray);
            cipher.init(Cipher.DECRYPT_MODE, aesKey, ivSpec, secureRandom);

            try (CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);) {
                // Everything after the header is ciphertext; the count returned is ciphertext
                // bytes read, not plaintext bytes written.
                long bytes = IOUtils.copyLarge(inputStream, cipherOutputStream);

                cipherOutputStream.flush();

                // Closing at the end of this block finishes the cipher and also closes the
                // underlying output stream. A failed tag check (a wrong password) throws there.
                return bytes;
            } catch (IOException | NullPointerException | IllegalArgumentException e) {
                System.err.println("Failed to decrypt file: " + e.getMessage());
                return -1;
            }

        } catch (IOException | InvalidKeySpecException | InvalidKeyException | InvalidAlgorithmParameterException
                | NullPointerException | IllegalArgumentException | NoSuchAlgorithmException e) {
            System.err.println("Failed to decrypt file: " + e.getMessage());
            return -1;
        }
    }

    /**
     * nextInt(IC_RANGE) returns 0 to 3999, so the result lies between 10000 and 13999; a draw of
     * 2500 gives 12500.
     */
    private int getIc() {
        return IC_BASE + secureRandom.nextInt(IC_RANGE);
    }
}
