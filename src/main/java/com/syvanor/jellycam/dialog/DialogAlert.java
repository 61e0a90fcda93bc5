/*
 * An Activity styled as an alert. It shows the "text" intent extra as HTML and uses the "title"
 * extra as the title when present, or the alert string otherwise. The button and onClickExit both
 * close it through finish. On resume and on finish it applies a fade-in and fade-out transition.
 * Lifecycle and focus changes are written to the error log under the "DialogAlert" tag.
 */
package com.syvanor.jellycam.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.syvanor.jellycam.R;

public class DialogAlert extends Activity {
    TextView tv_Text,tv_Title,tv_Button;
    String type;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("DialogAlert","onCreate");
        setContentView(R.layout.dialog_alert);
        tv_Title = findViewById(R.id.text_title);
        tv_Text = findViewById(R.id.tv_Text);
        tv_Button = findViewById(R.id.tv_Button);

        tv_Text.setText(Html.fromHtml(getIntent().getStringExtra("text")));
        tv_Title.setText(getString(R.string.alert));
        // The title is replaced whenever the key exists, even if its value is null.
        if(getIntent().hasExtra("title")){
            tv_Title.setText(getIntent().getStringExtra("title"));
        }
        tv_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    @Override
    public void onBackPressed(){
        super.onBackPressed();

    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        Log.e("DialogAlert","onWindowFocusChanged:"+hasFocus);
    }
    @Override
    protected void onResume() {
        Log.e("DialogAlert","onResume");
        super.onResume();
        // Resuming uses the same fade pair as finish, so the alert fades both on entry and on
        // exit.
        overridePendingTransition(R.anim.fadein,R.anim.fadeout);
    }
    @Override
    public void finish() {
        super.finish();
        // The transition must be set right after super.finish() to apply to this closing.
        overridePendingTransition(R.anim.fadein,R.anim.fadeout);
    }
    @Override
    public  void onDestroy(){
        super.onDestroy();
    }

    /**
     * Takes a View so it fits the onClick handler signature, and just closes the alert.
     */
    public void onClickExit(View view) {
        finish();
    }
}
