/*
 * Dialog-style activity showing the blocked-account notice; its one button closes it, and it fades
 * both in and out.
 */
package com.syvanor.jellycam.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.syvanor.jellycam.R;

/**
 * Dialog activity telling the user that their account has been blocked.
 */
public class DialogUserBlock extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_user_block);

        findViewById(R.id.tv_Button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }
}
