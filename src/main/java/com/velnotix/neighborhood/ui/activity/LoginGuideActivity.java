/*
 * Shows a dialog asking the user to log in, with no layout of its own. Confirming opens
 * LoginActivity_ and closes this activity; cancelling just closes it.
 */
package com.velnotix.neighborhood.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.velnotix.neighborhood.R;

public class LoginGuideActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.login_guide_dialog_message)
                .setPositiveButton(R.string.login_guide_dialog_positive_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // The dialog is dismissed before finish so it is not left attached to the
                        // window of a finishing activity.
                        startActivity(new Intent(LoginGuideActivity.this, LoginActivity_.class));
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

        AlertDialog dialog = builder.create();
        // Taps outside the dialog are ignored, so a stray touch does not close it without a button
        // choice.
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();

    }
}
