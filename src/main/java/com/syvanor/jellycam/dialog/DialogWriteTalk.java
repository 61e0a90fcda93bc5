/*
 * Lets the user write a community post of at most ten lines and send it with their profile and
 * location. onCreate caches the user's id, nickname, sex and age from MainApplication, prefills
 * the editor with the text saved after the last successful post, and installs a watcher that
 * undoes any edit reaching eleven lines. onClickWrite checks the text, sends it through
 * HttpService.writeTalk, and on success saves it under the same preference key, broadcasts
 * Common.UPDATE_COMMUNITY_LIST and closes.
 */
package com.syvanor.jellycam.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.syvanor.jellycam.MainApplication;
import com.syvanor.jellycam.R;
import com.syvanor.jellycam.commonlib.Common;
import com.syvanor.jellycam.commonlib.HttpService;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogWriteTalk extends Activity {

    /**
     * Filled once in onCreate and sent with every post.
     */
    private String mMyUserID = "";
    private String mMyNickName = "";
    private String mMySex = "";
    private String mMyAge = "";

    private Context mContext;
    private EditText mEditContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.dialog_write_talk);

        mMyUserID = MainApplication.GetUserID();
        mMyNickName = MainApplication.GetUserNickName();
        mMySex = MainApplication.GetUserSex();
        mMyAge = MainApplication.GetUserAge();
        mEditContent = findViewById(R.id.editArticle);

        // Holds the text of the last successful post, written in onClickWrite, so reopening the
        // editor shows that text.
        SharedPreferences pref = getSharedPreferences("talksave", MODE_MULTI_PROCESS);
        mEditContent.setText(pref.getString("talk" , ""));
        findViewById(R.id.tv_Send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickWrite(view);
            }
        });
        findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickClose(view);
            }
        });

        mEditContent.addTextChangedListener(new TextWatcher() {
            // Snapshot of the text before each edit, used to undo an edit that breaks the line
            // limit.
            String previousString = "";
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousString = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reaching 11 lines restores the snapshot, so at most 10 remain; getLineCount
                // counts wrapped lines too. The restoring setText fires the watcher again, but the
                // restored text is under the limit, so it stops there, and the cursor is moved to
                // the end.
                if (mEditContent.getLineCount() >= 11) {
                    mEditContent.setText(previousString);
                    mEditContent.setSelection(mEditContent.length());
                }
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

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void onClickClose(View view) {
                finish();
    }

    String content = "";
    public void onClickWrite(View view) {
        // Empty text gets a dialog and nothing is sent.
        if (mEditContent.length() == 0) {
            new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                    .setTitle(getResources().getString(R.string.community_write_title))
                    .setMessage(getResources().getString(R.string.community_input_content))
                    .setPositiveButton(getResources().getString(R.string.ok), null)
                    .show();
            return;
        }

        // Text of only line breaks, e.g. "\n\n", shrinks to length 0 and is refused; spaces are
        // not removed, so "  " passes.
        if (mEditContent.getText().toString().replaceAll("\n", "").length() == 0) {
            Toast.makeText(mContext, getResources().getString(R.string.input_profile_msg), Toast.LENGTH_SHORT).show();
            return;
        }
        // The text is non-empty at this point, so content always takes it.
        if (!"".equals(mEditContent.getText().toString())) {
            content = mEditContent.getText().toString();
        }
        // Location values are read from MainApplication at send time and go with the post.
        String _longitude = MainApplication.GetUserLongitude();
        String _latitude = MainApplication.GetUserLatitude();
        String _city = MainApplication.GetUserLocation();
        String _city_1 = MainApplication.GetUserCity1();
        String _city_2 = MainApplication.GetUserCity2();


        HttpService httpService = new HttpService(this, getResources().getString(R.string.waitingImageUploading));
        httpService.writeTalk(mMyUserID, mMyNickName, mMySex, mMyAge, _longitude, _latitude, _city, _city_1, _city_2, content, new HttpService.ResponseListener() {

            public void onResponseResult(Boolean bResult, String strResult) {
                // A failed request shows nothing and leaves the editor open.
                if (!bResult) {
                } else {
                    try {
                        JSONObject jObject = new JSONObject(strResult);
                        String result = jObject.getString("result");
                        if ("success".equals(result)) {
                            SharedPreferences preferences = getSharedPreferences("talksave", MODE_MULTI_PROCESS);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("talk", mEditContent.getText().toString());
                            // commit writes synchronously, so the saved text is stored before the
                            // broadcast and finish.
                            editor.commit();
                            Intent intent = new Intent(Common.UPDATE_COMMUNITY_LIST);
                            // Only receivers registered at runtime get the refresh request.
                            intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                            sendBroadcast(intent);
                            Log.e("SendBroadcast111","");
                            finish();
                        } else if ("limit".equals(result)) {
                            new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT)
                                    .setTitle(getString(R.string.community_write_title))
                                    .setMessage(jObject.getString("msg"))
                                    .setPositiveButton(getResources().getString(R.string.ok), null)
                                    .show();

                        } else {
                            new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT)
                                    .setTitle(getString(R.string.community_write_title))
                                    .setMessage(getString(R.string.community_upload_fail))
                                    .setPositiveButton(getString(R.string.ok), null)
                                    .show();
                        }
                    } catch (JSONException jObjErr) {
                        Toast.makeText(mContext, jObjErr.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }
    /**
     * Closes without sending or saving.
     */
    public void onClickCancel(View view) {
        finish();
    }
}
