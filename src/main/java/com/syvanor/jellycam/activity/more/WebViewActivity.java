/*
 * Web page viewer that shows the "title" extra as a heading and loads the "URL" extra in a WebView
 * with JavaScript on; the close button finishes the activity.
 */
package com.syvanor.jellycam.activity.more;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.syvanor.jellycam.R;
import com.syvanor.jellycam.commonlib.AndroidBridge;

public class WebViewActivity extends Activity implements View.OnClickListener {
	
    private WebView wbContent;
    private TextView tvTitle;
    
   
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view_activity);
		loadLayout();
	}
	
	private void loadLayout()
    {
		
        findViewById(R.id.btn_close).setOnClickListener(this);
        tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(getIntent().getStringExtra("title"));
        wbContent = findViewById(R.id.wb_content);
        wbContent.getSettings().setJavaScriptEnabled(true);
        // Page scripts reach an AndroidBridge built with this activity and the tag "webview"
        // through the global name "android". It is added before loadUrl so the first page loaded
        // already sees it.
        wbContent.addJavascriptInterface(new AndroidBridge(this, "webview"), "android");
        wbContent.loadUrl(getIntent().getStringExtra("URL"));
        
    }
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_close:
			finish();
			break;
		}
	}


}
