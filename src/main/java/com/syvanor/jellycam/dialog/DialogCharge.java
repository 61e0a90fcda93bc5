/*
 * Dialog-style activity that shows the "message" extra, with one button that opens PointActivity
 * and one that closes; both leave through finish.
 */
package com.syvanor.jellycam.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.syvanor.jellycam.R;
import com.syvanor.jellycam.activity.point.PointActivity;

/**
 * Dialog activity that shows the "message" extra and offers to open the point charge screen.
 */
public class DialogCharge extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_charge);

        ((TextView) findViewById(R.id.tv_Message)).setText(getIntent().getStringExtra("message"));

        findViewById(R.id.tv_Charge).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing after PointActivity starts takes this dialog off the back stack, so
                // going back from the charge screen does not return here.
                startActivity(new Intent(DialogCharge.this, PointActivity.class));
                finish();
            }
        });
        findViewById(R.id.tv_Close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The fade is applied on every resume, so it also covers coming back to the dialog, not
        // just its first opening.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }
}
