/*
 * Describes one image by source kind and path and converts it to and from the draft's JSON form.
 * Several methods are aliases: getType returns the same as getSource, setSourceType calls
 * setSource, and fromJson and loadFromJson both call parse.
 */
package unnamed;

import com.google.gson.JsonObject;

/**
 * A picture of a topic or draft: a local file waiting for upload, or a network image once uploaded.
 * Stored in drafts as {"source": code, "path": path}.
 */
public class ImageItem {
    public enum ImageSource {
        ALL(0), LOCAL_IMAGE(1), NETWORK_IMAGE(2);

        private final int code;

        ImageSource(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Any code not in the table falls back to NETWORK_IMAGE: fromCode(5) gives NETWORK_IMAGE,
         * while fromCode(1) gives LOCAL_IMAGE.
         */
        public static ImageSource fromCode(int code) {
            for (ImageSource source : values()) {
                if (source.code == code) {
                    return source;
                }
            }
            return NETWORK_IMAGE;
        }
    }

    /**
     * Defaults to a network image, the same choice parse makes when the JSON has no source.
     */
    private ImageSource source = ImageSource.NETWORK_IMAGE;
    private String path;

    public ImageSource getSource() {
        return source;
    }

    public ImageSource getType() {
        return source;
    }

    public ImageItem setSource(ImageSource source) {
        this.source = source;
        return this;
    }

    public ImageItem setSourceType(ImageSource source) {
        return setSource(source);
    }

    public String getPath() {
        return path;
    }

    public ImageItem setPath(String path) {
        this.path = path;
        return this;
    }

    /**
     * Reads an item written by {@link #toJson()}; a missing source means a network image.
     */
    public ImageItem parse(JsonObject json) {
        source = json.has("source") ? ImageSource.fromCode(json.get("source").getAsInt()) : ImageSource.NETWORK_IMAGE;
        // A JSON null path, which toJson writes for a null path, reads back as null instead of
        // failing in getAsString.
        path = json.has("path") && !json.get("path").isJsonNull() ? json.get("path").getAsString() : null;
        return this;
    }

    public ImageItem fromJson(JsonObject json) {
        return parse(json);
    }

    public void loadFromJson(JsonObject json) {
        parse(json);
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("source", source.getCode());
        json.addProperty("path", path);
        return json;
    }
}
