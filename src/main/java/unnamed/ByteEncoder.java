/*
 * Turns raw password bytes into the string sent at registration by delegating to
 * PasswordHasher.hash unchanged.
 */
package unnamed;

/**
 * Encodes the password sent at registration. It must match PasswordHasher, which login and the
 * password reset use, or a registered password could never log in.
 */
public class ByteEncoder {
    public static String encode(byte[] bytes) {
        return PasswordHasher.hash(bytes);
    }
}
