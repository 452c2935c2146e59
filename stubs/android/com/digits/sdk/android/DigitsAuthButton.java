// Stand-in for the Digits sign-in SDK: a Button that, when clicked, asks for the phone number in
// an AlertDialog with an EditText and reports it to the AuthCallback (success with a DigitsSession,
// or failure with a DigitsException when the number is not one or the dialog is cancelled).
package com.digits.sdk.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class DigitsAuthButton extends Button implements View.OnClickListener {

    private AuthCallback callback;
    private int authTheme;

    public DigitsAuthButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setCallback(AuthCallback callback) {
        this.callback = callback;
    }

    /** The theme of the number dialog; 0 keeps the dialog theme of the context. */
    public void setAuthTheme(int themeResId) {
        this.authTheme = themeResId;
    }

    @Override
    public void onClick(View v) {
        final EditText number = new EditText(getContext());
        number.setId(android.R.id.edit);
        number.setInputType(InputType.TYPE_CLASS_PHONE);
        number.setHint("+91 98765 43210");
        new AlertDialog.Builder(getContext(), authTheme)
                .setTitle("Enter your phone number")
                .setView(number)
                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Spaces, dashes and brackets are dropped; a leading "+" stays.
                        String phoneNumber = number.getText().toString().replaceAll("[\\s()-]", "");
                        if (callback == null) {
                            return;
                        }
                        if (phoneNumber.matches("\\+?[0-9]{4,15}")) {
                            callback.success(new DigitsSession(phoneNumber), phoneNumber);
                        } else {
                            callback.failure(new DigitsException("Invalid phone number: " + phoneNumber,
                                    DigitsException.INVALID_NUMBER));
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (callback != null) {
                            callback.failure(new DigitsException("Cancelled", DigitsException.CANCELLED));
                        }
                    }
                })
                .show();
    }
}
