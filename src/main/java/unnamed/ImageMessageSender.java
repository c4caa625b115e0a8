/*
 * Sends image messages by first uploading the local file as a multipart POST to upload/image, then
 * emitting a room or private image event that carries the server's file JSON. On success the
 * compressed bytes are cached under the returned original URL, and the local cache entry is
 * renamed to the mini URL. Only then is the message content replaced and saved. Any upload failure
 * goes through the timeout listener, which fails the message at once.
 */
package unnamed;

import com.android.volley.Request;
import com.google.gson.JsonObject;
import com.google.gson.JsonElement;
import com.android.volley.VolleyError;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.webkit.MimeTypeMap;

import com.velnotix.neighborhood.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageMessageSender extends MessageSender {
    @Override
    public int getKind() {
        return 2;
    }

    @Override
    public String getPreviewText(ChatMessage context) {
        return context.getContext().getString(R.string.chat_image_message_preview);
    }

    @Override
    public int getTimeout() {
        // 120000 ms, four times the text timeout.
        return 2 * 60 * 1000;
    }

    @Override
    public void onAdded(ChatMessage msg) {
    }

    @Override
    public void send(final ChatConnection connection, Context context, final ChatMessage msg, final ResponseListener successListener, final MessageSender.TimeoutListener timeoutListener) {
        File file = new File(msg.getContent());
        // Content that is not an existing file is treated as already uploaded, such as a message
        // whose content was already replaced by the file JSON, and is emitted directly.
        if (!file.isFile() || !file.exists()) {
            sendImage(connection, msg, successListener);
            return;
        }

        List<MultipartPart> files = new ArrayList<>();
        MultipartPart filePart = new MultipartPart();
        // The part is labeled with the MIME type for jpg, whatever the file's own extension.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("jpg");
        filePart.contentType = mimeType;
        filePart.fileName = file.getName();
        filePart.data = BitmapUtils.compressFileToBytes(file.getAbsolutePath(), 1920, 256000);
        // Kept in a field so onSuccess can decode and cache the same bytes; it holds the most
        // recent upload made by this sender instance.
        imageBytes = filePart.data;
        files.add(filePart);

        new MultipartRequest(context) {
            @Override
            protected void handleStatusError(int code, JsonObject object, String message) {
                super.handleStatusError(code, object, message);
                // Server status errors go to the timeout listener so the message is marked failed
                // immediately.
                timeoutListener.onTimeout();
            }
        }.setFiles(files).setListener(new ApiRequest.SimpleRequestListener<JsonObject>() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(JsonObject response) {
                final JsonObject data = response.getAsJsonObject("data");
                final JsonElement file = data.get("file");
                NetworkImageManager loader = NetworkImageManager.getInstance();
                if (imageBytes != null) {
                    // Caches the decoded bitmap under the server's original URL.
                    loader.saveBitmap(msg.getContext(), file.getAsJsonObject().get("original").getAsString(), BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length));
                }
                // Moves the cache entry keyed by the local path to the mini URL; this reads the
                // old content, so it must come before setContent.
                loader.renameCache(msg.getContext(), msg.getContent(), file.getAsJsonObject().get("mini").getAsString());
                // Content becomes the file object's JSON text and is saved before the emit, so the
                // row matches what is sent.
                msg.setContent(file.toString());
                msg.saveToDatabase();
                sendImage(connection, msg, successListener);
            }

            @Override
            public void onError(VolleyError error) {
                timeoutListener.onTimeout();
            }
        }).request(Request.Method.POST, "upload/image");
    }

    private void sendImage(ChatConnection connection, ChatMessage msg, final ResponseListener successListener) {
        JsonObject params = createParams(msg);
        String type;
        // Private chats use to and private_image_send, and rooms use to_room and room_image_send.
        if (msg.getRoomId().isEmpty()) {
            params.addProperty("to", msg.getFriendId());
            type = "private_image_send";
        } else {
            params.addProperty("to_room", msg.getRoomId());
            type = "room_image_send";
        }
        params.addProperty("msg", msg.getContent());
        connection.emit(type, params, successListener);
    }

    private byte[] imageBytes;
}
