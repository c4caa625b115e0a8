/*
 * Holds one multipart body part: its bytes, field name, file name and content type.
 */
package unnamed;

public class MultipartPart {
    public byte[] data;
    public String fileName;
    public String name;
    public String contentType;
}
