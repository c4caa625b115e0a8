/*
 * Shares a web page to WeChat, either to a chat or to Moments. showShareDialog opens a dialog
 * whose two buttons dismiss it and call shareToFriends or shareToMoments. Those two queue the work
 * on a background thread, where buildRequest turns the ImageSource into a webpage message. The
 * message uses the tag as URL, the key as title, the label as description, plus an optional
 * thumbnail. The request is then sent through the API object from WeChatApiHelper.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;

import com.velnotix.neighborhood.R;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WeChatShareHelper {

    private static final WeChatShareHelper instance = new WeChatShareHelper();

    /**
     * A single worker thread, so shares run one at a time in submission order and thumbnail
     * loading stays off the calling thread.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private WeChatShareHelper() {
    }

    public static WeChatShareHelper getInstance() {
        return instance;
    }

    public void showShareDialog(final Context context, final ImageSource imageSource) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(R.layout.dialog_share);
        final AlertDialog dialog = builder.show();
        Window window = dialog.getWindow();
        // getWindow can return null; then no buttons are wired and the dialog shows without share
        // actions.
        if (window != null) {
            window.getDecorView().findViewById(R.id.btnWeChatFriends).setOnClickListener
                    (new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    shareToFriends(dialog.getContext(), imageSource);
                }
            });
            window.getDecorView().findViewById(R.id.btnWeChatMoments).setOnClickListener
                    (new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    shareToMoments(dialog.getContext(), imageSource);
                }
            });
        }
    }


    public void shareToFriends(final Context context, final ImageSource imageSource) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Scene 0 is the WeChat SDK's chat scene; shareToMoments passes 1 for Moments.
                SendMessageToWX.Req req = buildRequest(context, imageSource, 0);
                WeChatApiHelper.getApi(context).sendReq(req);
            }
        });
    }

    public void shareToMoments(final Context context, final ImageSource imageSource) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                SendMessageToWX.Req req = buildRequest(context, imageSource, 1);
                WeChatApiHelper.getApi(context).sendReq(req);
            }
        });
    }

    private SendMessageToWX.Req buildRequest(final Context context, final ImageSource imageSource,
                                             final int scene) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = imageSource.getTag();
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = imageSource.getKey();
        msg.description = imageSource.getLabel();
        // Without a source the message is sent with no thumbnail.
        if (imageSource.getSource() != null) {
            // Loading happens here on the executor thread, not on the thread that asked to share.
            Bitmap thumb = imageSource.getSource().load(context);
            msg.setThumbImage(composeThumb(context, thumb, Color.WHITE));
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Appending the current milliseconds gives each request a distinct transaction tag.
        req.transaction = "webPage" + System.currentTimeMillis();
        req.message = msg;
        req.scene = scene;
        return req;
    }



    /**
     * Draws the source over a solid background into a new ARGB_8888 bitmap of the same size, so
     * transparent pixels come out in the background colour (white from buildRequest). A null
     * source yields null.
     */
    private Bitmap composeThumb(Context context, Bitmap source,
                                @ColorInt int backgroundColor) {
        Bitmap bitmap;
        if(source == null) {
            bitmap = null;
        } else {
            bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas();
            canvas.setBitmap(bitmap);
            canvas.drawColor(backgroundColor);
            Drawable drawable = new BitmapDrawable(context.getResources(), source);
            drawable.setBounds(0, 0, source.getWidth(), source.getHeight());
            drawable.draw(canvas);
        }
        return bitmap;
    }


}
