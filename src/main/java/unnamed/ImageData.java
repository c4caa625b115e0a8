package unnamed;

/**
 * An image of the older rich-text editor (ImageInEditText): its path and its source type as the
 * code of {@link ImageItem.ImageSource}.
 */
public class ImageData {
    private int type;
    private String path;

    public ImageData(int type, String path) {
        this.type = type;
        this.path = path;
    }

    public int getType() {
        return type;
    }

    public String getPath() {
        return path;
    }
}
