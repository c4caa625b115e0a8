/*
 * Wraps the password bytes in a memory stream so Md5Utils can digest them; null comes back if the
 * digest fails.
 */
package unnamed;

import java.io.ByteArrayInputStream;

/**
 * Hashes a password before it is sent: the MD5 digest of its bytes as lowercase hex.
 */
public class PasswordHasher {
    public static String hash(byte[] password) {
        return Md5Utils.getMd5(new ByteArrayInputStream(password));
    }
}
