/*
 * Shows a blocking progress dialog with a tinted spinner; the user cannot dismiss it with the back
 * key or an outside tap, so code that shows it must dismiss it itself.
 */
package com.mitenix.neearly.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.widget.ProgressBar;

import com.mitenix.neearly.R;

public class LoadingDialog extends AlertDialog {

    public LoadingDialog(Context context) {
        super(context, R.style.Custom_Dialog);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_progress);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // SRC_IN keeps the spinner's shape and replaces its pixels with the color resource.
        progressBar.getIndeterminateDrawable().setColorFilter(getContext().getResources().getColor(R.color.colorNeearlyDark), PorterDuff.Mode.SRC_IN);
    }
}
