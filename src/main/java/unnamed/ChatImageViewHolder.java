/*
 * Shows an image chat message. createView inflates the layout and keeps the picture and frame
 * views, and bind, which must come after createView, starts loading the picture. Content that is
 * an existing file path is loaded from disk; any other content is read as JSON and its "mini" URL
 * is fetched. The loader's callback draws the bitmap and a sent or received frame only while
 * imageUrl still matches, so a reused view ignores late results.
 */
package unnamed;

import com.google.gson.JsonParser;
import com.google.gson.JsonObject;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velnotix.neighborhood.R;

import java.io.File;

public class ChatImageViewHolder implements MessageContentFactory {
  private ImageView imageView;
  private ImageView frameView;

  @Override
  public View createView(ViewGroup parent) {
    ViewGroup view = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.view_chat_image_message_content, parent, false);

    imageView = (ImageView) view.findViewById(R.id.ivPicture);
    frameView = (ImageView) view.findViewById(R.id.ivPictureFrame);

    return view;
  }

  /**
   * Written on every bind and read by the callback; it ties a load result to the message currently
   * shown.
   */
  private String imageUrl;

  @Override
  public void bind(final ChatMessage message) {
    // Clears the previous message's picture, since the same views are reused across binds.
    imageView.setImageResource(0);
    // A message still sending is hidden until its bitmap arrives, and the callback makes it
    // visible again.
    if (message.getStatus() == ChatMessage.MessageStatus.SENDING) {
      //sending
      imageView.setVisibility(View.INVISIBLE);
    }
    String content = message.getContent();

    NetworkImageManager.ImageListener callback = new NetworkImageManager.ImageListener() {
      @Override
      public void onImageLoaded(String url, Bitmap bitmap) {
        // Ignore results for an image this view no longer shows
        if (imageUrl.equals(url)) {
          // A null bitmap leaves the view as it was: blank, and invisible if the message was
          // sending.
          if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(View.VISIBLE);

            // The frame changes only once a bitmap has loaded. Other message types keep whatever
            // frame was set before.
            switch (message.getType()) {
              case SEND:
                frameView.setImageResource(R.drawable.img_image_sent_message_frame);
                break;
              case RECEIVE:
                frameView.setImageResource(R.drawable.img_image_received_message_frame);
                break;
              default:
                break;
            }
          }
        }
      }
    };

    if (new File(content).isFile()) {
      imageUrl = content;
      NetworkImageManager.getInstance().loadImage(imageView.getContext(), imageUrl, callback);
    } else {
      try {
        JsonObject json = new JsonParser().parse(content).getAsJsonObject();
        imageUrl = json.get("mini").getAsString();
        NetworkImageManager.getInstance().fetchImage(imageView.getContext(), imageUrl, ImageView.ScaleType.FIT_CENTER, callback);
      } catch (RuntimeException e) {
        e.printStackTrace();
      }
    }

  }
}
