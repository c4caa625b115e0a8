/*
 * Builds a customer-service alert dialog around the given message, optionally with a button that
 * opens the phone dialer on a number taken from string resources. The caller gets the built dialog
 * back and must show it.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.velnotix.neighborhood.R;

public class CustomerServiceDialog {
    public static AlertDialog createDialog(final Activity activity, String message, boolean showContactButton) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.customer_service_dialog_title)).setMessage(message);
        if (showContactButton) {
            builder.setPositiveButton(activity.getString(R.string.customer_service_contact_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String number = activity.getString(R.string.customer_service_telephone);
                    // ACTION_DIAL only pre-fills the number in the dialer, so no call is placed
                    // without the user.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + number));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // When no app can take the dial intent, startActivity is skipped; calling it
                    // would throw ActivityNotFoundException.
                    if (intent.resolveActivity(activity.getPackageManager()) != null) {
                        activity.startActivity(intent);
                    }
                }
            }).setNegativeButton(android.R.string.cancel, null);
        } else {
            builder.setPositiveButton(android.R.string.ok, null);
        }
        return builder.create();
    }
}
