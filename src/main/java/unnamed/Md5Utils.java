/*
 * Computes the MD5 digest of a stream's bytes in fixed-size chunks and renders it as hex text.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class Md5Utils {
    /**
     * Reads the stream to its end and closes it. Returns the MD5 digest as 32 lowercase hex
     * digits, or null when the stream cannot be read.
     */
    public static String getMd5(InputStream in) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // Only the bytes actually read are hashed; the last chunk is usually shorter than
                // the buffer.
                digest.update(buffer, 0, read);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // The mask gives 0 to 255, so %02x yields two digits per byte: -1 becomes "ff", 5
                // becomes "05", and 16 bytes give 32 characters.
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
