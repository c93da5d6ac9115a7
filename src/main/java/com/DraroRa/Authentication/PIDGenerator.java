package com.DraroRa.Authentication;

import com.DraroRa.Identity.Common.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;

/**
 * A simple utility class that generates a "PID" from a serial number.
 * This class contains a single static public method to create a PID from a serial number.
 * The PID is taken from the SHA-256 of the serial number <em>OUTPUT AS HEX</em>.
 * It is the 24th through 31st characters shifted to uppercase.
 */
public final class PIDGenerator {

    /**
     * Private constructor so the class is used only through its static method.
     */
    private PIDGenerator() {}

    /**
     * Get the PID for the serial number given.
     * @param serialNumber the serial number for the device
     * @return the PID for that serial number.  Returns null if serial number is null or hashing fails.
     */
    public static String getPid(String serialNumber) {
        // Stays null if either exception is caught, so callers must handle null on failure as well
        // as on null input.
        String pid = null;

        // A null serial skips hashing and returns null instead of throwing.
        if (serialNumber != null) {
            try {
                // The getBytes call will not throw UnsupportedEncodingException here because UTF-8 is always valid.
                byte[] dsnBytes = serialNumber.getBytes("UTF-8");

                // The getInstance call will not throw NoSuchAlgorithmException here because SHA-256 type is always present.
                MessageDigest digestGenerator = MessageDigest.getInstance("SHA-256");
                digestGenerator.update(dsnBytes);
                byte[] digest = digestGenerator.digest();
                // Hex encoding comes before the substring so the cut is on characters, not bytes;
                // changing the encoder's case or alphabet changes every PID.
                final char[] digestInHexChars = Hex.encodeHex(digest);
                final String digestInHexString = new String(digestInHexChars);

                // The hex string is 64 lowercase characters, two per digest byte, so indexes 23
                // through 30 always exist; this keeps eight characters, which cover the low nibble
                // of byte 11 through the high nibble of byte 15.
                pid = digestInHexString.substring(23, 31).toUpperCase();
            } catch (NoSuchAlgorithmException e) {
                Log.error("SHA-256 algorithm does not exist.  PANICK!", e);
            } catch (UnsupportedEncodingException e) {
                Log.error("Can't get PID: unsupported encoding");
            }
        }

        return pid;
    }
}
