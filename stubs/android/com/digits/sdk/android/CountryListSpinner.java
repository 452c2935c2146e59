// Stand-in for the Digits sign-in SDK: a Button showing "<Country> +<code>" that, when clicked,
// lets one pick a country from a small built-in list of countries and their dial codes.
package com.digits.sdk.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class CountryListSpinner extends Button implements View.OnClickListener {

    private static final String[] COUNTRIES = {
            "Australia +61", "Bangladesh +880", "Canada +1", "China +86", "France +33",
            "Germany +49", "India +91", "Indonesia +62", "Italy +39", "Japan +81",
            "Malaysia +60", "Nepal +977", "Pakistan +92", "Singapore +65", "South Africa +27",
            "Sri Lanka +94", "United Arab Emirates +971", "United Kingdom +44",
            "United States +1"};

    public CountryListSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("India +91");
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        new AlertDialog.Builder(getContext())
                .setTitle("Choose your country")
                .setItems(COUNTRIES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setText(COUNTRIES[which]);
                    }
                })
                .show();
    }
}
