/*
 * Shows a text notice whose HTML content comes from the intent, with a close button and a "don't
 * show" button. Close adds the ind to MainApplication's closed list, and don't-show stores the
 * current time under the ind in the "dontShowNotice2" preferences, a file separate from the image
 * notices'. Unlike DialogNotice, dismissing it does not fetch further notices, and Back is
 * ignored.
 */
package com.syvanor.jellycam.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.syvanor.jellycam.MainApplication;
import com.syvanor.jellycam.R;

public class DialogNotice2 extends Activity implements View.OnClickListener {


    TextView    tv_Close;
    TextView    tv_DontShow;
    TextView    tv_content;
    private Context mContext;

    String ind;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.dialog_notice2);
        mContext = DialogNotice2.this;

        tv_content = findViewById(R.id.tv_content);
        tv_Close = findViewById(R.id.tv_Close);
        tv_DontShow = findViewById(R.id.tv_DontShow);

        tv_Close.setOnClickListener(this);
        tv_DontShow.setOnClickListener(this);

        String content = getIntent().getStringExtra("content");
        // Html.fromHtml turns basic HTML tags in the content into styled text.
        tv_content.setText(Html.fromHtml(content));

        // ind is the key for both the closed list and the don't-show preferences.
        ind = getIntent().getStringExtra("ind");

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){
            case R.id.tv_Close:
                MainApplication.addCloseNotice(ind);
                finish();
                break;
            case R.id.tv_DontShow:
                SharedPreferences pref = getSharedPreferences("dontShowNotice2",MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                // The timestamp only needs to differ from an unset entry; readers of this file are
                // not shown here.
                editor.putString(ind,""+System.currentTimeMillis());
                editor.commit();
                finish();
                break;
        }
    }


    /**
     * Back does nothing, so the buttons are the only way out.
     */
    @Override
    public void onBackPressed() {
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
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    /**
     * Finishes without recording ind, so the notice is not marked as closed or hidden.
     */
    public void onClickExit(View v) {
        finish();

    }


}
