/*
 * Shows a popup notice whose image is downloaded from the server's popup image directory and lets
 * the user open its link, close it, or hide it for good. onCreate starts a background thread that
 * downloads and decodes the image, then signals a Handler that puts the bitmap on screen. Close
 * adds the notice's ind to a list kept by MainApplication, and "don't show" writes a timestamp
 * under that ind in the "dontShowNotice" preferences. After either one, checkMoreNotice fetches
 * the notice list and opens a new DialogNotice for the first entry that neither record suppresses.
 */
package com.syvanor.jellycam.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvanor.jellycam.MainApplication;
import com.syvanor.jellycam.R;
import com.syvanor.jellycam.commonlib.HttpService;
import com.syvanor.jellycam.view.ResizableImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogNotice extends Activity implements View.OnClickListener {


    TextView    tv_Close;
    TextView    tv_DontShow;
    ResizableImageView riv_Image;
    private Context mContext;
    /**
     * The image name from the intent is appended to this base path. The field initializer runs
     * when the activity object is built, before onCreate.
     */
    String popupImageDir = HttpService.HTTP_DOMAIN()+"/popupImages/";
    String image;
    String ind;
    String landing;
    /**
     * Written by the download thread and read by the handler on the main thread. It stays null if
     * decoding fails.
     */
    Bitmap loadImage;
    /**
     * A Handler built with no Looper argument binds to the creating thread's looper, which is the
     * main thread here. That lets handleMessage touch views; the message itself carries no data
     * and only signals that the download finished.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // decodeStream returns null for data it cannot decode. In that case the image is not
            // set and the loading spinner stays visible.
            if(loadImage != null){
                riv_Image.setImageBitmap(loadImage);
                ProgressBar mProgressbar = findViewById(R.id.pb_loading);
                mProgressbar.setVisibility(View.GONE);
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.dialog_notice);
        mContext = DialogNotice.this;


        riv_Image = findViewById(R.id.riv_Image);
        image = getIntent().getStringExtra("image");
        // An empty "image" extra falls back to a fixed file name in the same server directory.
        if(image.equals("")){
            image = "noimage.png";
        }
        // The download runs off the main thread because Android rejects network I/O on it. Any
        // exception is only logged, which leaves the spinner showing.
        new Thread() {
            public void run() {
                try {
                    URL url = new URL(popupImageDir+image);
                    final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream is = connection.getInputStream();

                    loadImage = BitmapFactory.decodeStream(is);
                    is.close();
                    connection.disconnect();
                    // The message only wakes the handler; its contents are never read.
                    Message msg = handler.obtainMessage();

                    handler.sendMessage(msg);


                } catch (Exception e) {
                    // Log.e needs a non-null message; getMessage() can be null, toString() is not.
                    Log.e("Error",e.toString());
                    e.printStackTrace();
                }
            }
        }.start();

        tv_Close = findViewById(R.id.tv_Close);
        tv_DontShow = findViewById(R.id.tv_DontShow);
        riv_Image.setOnClickListener(this);
        tv_Close.setOnClickListener(this);
        tv_DontShow.setOnClickListener(this);

        // ind is the key for both the closed list and the don't-show preferences. landing is the
        // link opened by tapping the image.
        ind = getIntent().getStringExtra("ind");
        landing = getIntent().getStringExtra("landing");

    }

    /**
     * Fetches the notice list for the user's sex and launches at most one further notice, because
     * the loop breaks after the first launch. For example, with inds "3" and "5", where "3" has a
     * stored timestamp, "3" is skipped and "5" is shown.
     */
    private void checkMoreNotice() {
        HttpService http = new HttpService(mContext,getResources().getString(R.string.waitingloagding));

        http.getPopupNoticeList(MainApplication.GetUserSex(),new HttpService.ResponseListener() {
            @Override
            public void onResponseResult(Boolean result, String data) {
                if (result) {
                    try {
                        JSONObject json = new JSONObject(data);

                        String strResult = json.getString("result");

                        if ("success".equals(strResult)) {
                            JSONArray noticeList = json.getJSONArray("noticeList");

                            SharedPreferences prefs = getSharedPreferences("dontShowNotice", Context.MODE_PRIVATE);

                            for (int i = 0; i < noticeList.length(); i++) {
                                JSONObject noticeObj = noticeList.getJSONObject(i);

                                // A notice is skipped if its preference value is anything other
                                // than the default "0", such as the timestamp written by
                                // don't-show, or if the closed list from MainApplication contains
                                // its ind.
                                if (prefs.getString(noticeObj.getString("ind"), "0").equals("0") && !MainApplication.GetCloseNotice().contains(noticeObj.getString("ind"))) {
                                    Log.e("notice" + noticeObj.getString("ind"), "show");
                                    Intent intent = new Intent(mContext, DialogNotice.class);
                                    intent.putExtra("ind", noticeObj.getString("ind"));
                                    intent.putExtra("image", noticeObj.getString("image"));
                                    intent.putExtra("landing", noticeObj.getString("landing"));

                                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    startActivity(intent);
                                    break;
                                } else {
                                    Log.e("notice" + noticeObj.getString("ind"), "dont show");
                                    continue;
                                }
                            }

                        }
                    } catch (JSONException e) {
                        // A malformed response shows the raw JSON error text as a toast.
                        Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(mContext, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){
            case R.id.riv_Image:
                // An empty landing value means the image has no link, so the tap does nothing.
                if(!landing.equals("")){
                    linkURL(landing);
                }
                break;
            case R.id.tv_Close:
                MainApplication.addCloseNotice(ind);
                finish();
                // finish() does not stop this method, so the follow-up request is still sent after
                // the activity is marked to close.
                checkMoreNotice();
                break;
            case R.id.tv_DontShow:
                SharedPreferences pref = getSharedPreferences("dontShowNotice",MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                // Any value other than "0" suppresses the notice; the current time in milliseconds
                // is what gets stored.
                editor.putString(ind,""+System.currentTimeMillis());
                // commit() writes synchronously, so checkMoreNotice, which reads the same
                // preferences, already sees this ind as hidden.
                editor.commit();
                finish();
                checkMoreNotice();
                break;
        }
    }

    public void linkURL(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    /**
     * The empty body disables Back, so the notice can only be dismissed through its own buttons.
     */
    @Override
    public void onBackPressed() {
    }
    @Override
    protected void onResume() {
        super.onResume();
        // The same fade pair is applied when the notice appears and again in finish().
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
     * Closes without recording ind anywhere and without looking for further notices.
     */
    public void onClickExit(View v) {
        finish();

    }


}
