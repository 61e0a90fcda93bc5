/*
 * Lets the signed-in user view and edit a profile: nickname, age and a profile message, with sex
 * shown but locked, plus a new profile picture. onCreate wires the views and fires two
 * asynchronous requests, one for the selectable profile messages and one for the current profile,
 * whose answers fill msgArray and the mMy fields. Age and message are chosen in a DialogDropDown
 * activity and come back through onActivityResult, which also drives the picture flow: gallery
 * pick or camera shot, then crop, then upload. The send button runs saveProfile, which validates
 * the nickname and posts it together with the mMy fields.
 */
package com.syvanor.jellycam.activity.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.syvanor.jellycam.MainApplication;
import com.syvanor.jellycam.R;
import com.syvanor.jellycam.commonlib.BackPressCloseHandler;
import com.syvanor.jellycam.commonlib.CircleTransform;
import com.syvanor.jellycam.commonlib.Common;
import com.syvanor.jellycam.commonlib.HttpService;
import com.syvanor.jellycam.commonlib.Utils;
import com.syvanor.jellycam.dialog.DialogDropDown;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the BackPressCloseHandler listener so that its callback finishes the screen; the
 * system back key goes through onBackPressed instead.
 */
public class SettingActivity extends Activity implements BackPressCloseHandler.BackPressCloseListener {
    /**
     * Request codes for startActivityForResult; onActivityResult switches on them, and
     * PICK_FROM_ALBUM falls through into the PICK_FROM_CAMERA case.
     */
    private static final int PICK_FROM_CAMERA = 0;
    private static final int PICK_FROM_ALBUM  = 1;
    private static final int CROP_FROM_CAMERA = 2;

    /**
     * Request code shared by both drop-down dialogs; the result's "target" extra tells the age
     * choice from the message choice.
     */
    private static final int SELECT_DROP_DOWN_ITEM = 78;

    private Context mContext;

    private EditText mEditNickName;
    private RadioButton mRadioMale;
    private RadioButton mRadioFemale;
    private EditText et_Age;
    private EditText et_Msg;


    /**
     * Profile values as loaded from the server and then changed by the drop-downs; saveProfile
     * sends mMyAge, mMyLocation and mMyProfileMsg as they stand here, and mMyLocation is never
     * edited on this screen.
     */
    private String mMyUserID = "";
    private String mMyNickName = "";
    private String mMySex = "";
    private String mMyAge = "";
    private String mMyLocation = "";
    private String mMyProfileMsg = "";
    private String mMyProfileUrl = "";
    /**
     * File name built from a timestamp to the second, which createSaveCropFile and
     * createSaveCropTempFile turn into a local profile path; it is set when a pick starts and set
     * again when the crop starts.
     */
    private String mNewImageName = "";

    private ImageView mImgProfile;
    /**
     * Profile message choices from the server; stays null until that request succeeds, and the
     * message field ignores clicks while it is null.
     */
    String[] msgArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // FLAG_SECURE keeps the window out of screenshots and non-secure displays, except in debug
        // mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !Common.DEBUG_MODE) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        mContext = this;

        // The same user ID is used for the profile load and for the save request.
        mMyUserID = MainApplication.GetUserID();

        mImgProfile = findViewById(R.id.imgProfile);
        mEditNickName = findViewById(R.id.editNickName);
        et_Age = findViewById(R.id.et_Age);
        et_Msg = findViewById(R.id.et_ProfileMsg);


        findViewById(R.id.bt_Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        et_Age.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each item is the key, then "#t", then the shown text; an age entry "20" becomes
                // "20#t20" followed by the age_unit string. The current mMyAge is passed as the
                // preselected key.
                String[] ages = getResources().getStringArray(R.array.age);
                String[] items = new String[ages.length];
                for(int i = 0; i < ages.length; i++) {
                    items[i] = ages[i] + "#t" + ages[i] + getResources().getString(R.string.age_unit);
                }
                Intent intent = new Intent(mContext, DialogDropDown.class);
                intent.putExtra("target", "age");
                intent.putExtra("items", items);
                intent.putExtra("selectKey", mMyAge);

                startActivityForResult(intent, SELECT_DROP_DOWN_ITEM);
            }
        });


        et_Msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] ages = getResources().getStringArray(R.array.age);
                // message items are not loaded yet (or loading failed)
                if (msgArray == null) {
                    return;
                }
                // Message keys are list indexes, so the first message becomes "0#t" followed by
                // its text.
                String[] items = new String[msgArray.length];
                for(int i = 0; i < msgArray.length; i++) {
                    items[i] = i + "#t" + msgArray[i];
                }
                Intent intent = new Intent(mContext, DialogDropDown.class);
                intent.putExtra("target", "msg");
                intent.putExtra("items", items);
                intent.putExtra("selectKey", mMyProfileMsg);
                startActivityForResult(intent, SELECT_DROP_DOWN_ITEM);
            }
        });

        findViewById(R.id.tv_Send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickOk(v);
            }
        });

        // Tapping outside the input fields closes the soft keyboard.
        findViewById(R.id.lly_background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });

        mRadioMale = findViewById(R.id.sexmale);
        mRadioFemale = findViewById(R.id.sexfemale);

        // sex cannot be changed: restore the loaded value and tell the user
        View.OnClickListener radioListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any sex value other than "m" shows female, the same rule used when the profile
                // loads.
                if("m".equals(mMySex)) {
                    mRadioMale.setChecked(true);
                } else {
                    mRadioFemale.setChecked(true);
                }
                Toast.makeText(mContext, getResources().getString(R.string.change_no_sex), Toast.LENGTH_SHORT).show();
            }
        };

        mRadioMale.setOnClickListener(radioListener);
        mRadioFemale.setOnClickListener(radioListener);

        // Fetches the profile message choices in parallel with the profile request below; only a
        // "success" result fills msgArray, so any other result leaves it null with no message
        // shown.
        HttpService service = new HttpService(mContext, getResources().getString(R.string.waitingloagding));
        service.getProfileMsgItem(new HttpService.ResponseListener() {
            @Override
            public void onResponseResult(Boolean result, String jsonResult) {
                if(result) {
                    try {
                        JSONObject jsonData = new JSONObject(jsonResult);
                        String resultCode = jsonData.getString("result");
                        if ("success".equals(resultCode)) {
                            JSONArray jsonArray = jsonData.getJSONArray("items");
                            msgArray = new String[jsonArray.length()];
                            for(int i = 0; i < jsonArray.length(); i++) {
                                msgArray[i] = jsonArray.getString(i);
                            }
                        }
                    } catch(JSONException ex) {
                        Toast.makeText(mContext, ex.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(mContext, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                }
            }
        });

        mImgProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // which is the tapped row of the items array below: 0 opens the gallery, 1 the
                // camera, and row 2, cancel, only dismisses.
                DialogInterface.OnClickListener cameraListener = new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                        dialog.dismiss();
                        if (which == 0){
                            takeAlbumAction();
                        } else if(which == 1) {
                            takePhotoAction();
                        }
                    }
                };

                String[] items = {getResources().getString(R.string.gallery), getResources().getString(R.string.camera), getResources().getString(R.string.cancel)};

                AlertDialog.Builder builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT);
                builder.setItems(items, cameraListener);
                builder.show();
            }
        });

        // Loads the current profile. Each field is read with getString, so a missing key throws,
        // shows the exception message and leaves later fields unset while earlier ones are already
        // stored.
        HttpService httpService = new HttpService(SettingActivity.this, getResources().getString(R.string.waitingloagding));
        httpService.getProfileInfo(mMyUserID, new HttpService.ResponseListener() {
            @Override
            public void onResponseResult(Boolean result, String jsonResult) {
                if (result) {
                    try {
                        JSONObject jsonData = new JSONObject(jsonResult);
                        String resultCode = jsonData.getString("result");
                        if ("success".equals(resultCode)) {
                            mMyNickName = jsonData.getString("nickname");
                            mMySex = jsonData.getString("sex");
                            mMyAge = jsonData.getString("age");
                            mMyLocation = jsonData.getString("location");
                            mMyProfileMsg = jsonData.getString("profile_msg");
                            mMyProfileUrl = jsonData.getString("profile_img_url");

                            // An empty URL keeps whatever the layout shows; otherwise Picasso
                            // loads the image scaled to the view and cropped to a circle, with
                            // default_profile while loading.
                            if (!"".equals(mMyProfileUrl)) {
                                Picasso.get()
                                        .load(mMyProfileUrl)
                                        .fit()
                                        .placeholder(R.drawable.default_profile)
                                        .transform(new CircleTransform())
                                        .into(mImgProfile);
                            }
                            mEditNickName.setText(mMyNickName);
                            // The field shows the age with its unit, while mMyAge keeps the bare
                            // value that is sent to the server.
                            et_Age.setText(mMyAge + getResources().getString(R.string.age_unit));

                            if("m".equals(mMySex)) {
                                mRadioMale.setChecked(true);
                            } else {
                                mRadioFemale.setChecked(true);
                            }

                            et_Msg.setText(mMyProfileMsg);
                        }
                    } catch (JSONException ex) {
                        Toast.makeText(mContext, ex.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(mContext, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onBackPressClose() {
        finish();
    }

    /**
     * Called from the background click; the nickname field's window token identifies the window
     * whose keyboard is closed.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditNickName.getWindowToken(), 0);
    }

    /**
     * Validates the nickname, then sends it with the held age, location and message. Nothing is
     * cached and the screen stays open until the server answers "success".
     */
    public void saveProfile() {

        String nickname = mEditNickName.getText().toString();

        // Length counts UTF-16 units, so "ab" (2) and any 13-character name are rejected, while
        // two letters plus one emoji (4 units, the emoji taking two) pass this check.
        if(nickname.length() < 3 || nickname.length() > 12) {
            Toast.makeText(mContext, getResources().getString(R.string.nickname_input_3min), Toast.LENGTH_SHORT).show();
            return;
        }

        final String strippedNickname = Utils.removeSurrogateArea(nickname);

        // A name left shorter than 3 characters once surrogate characters, such as emoji, are
        // stripped is rejected here.
        if(strippedNickname.length() < 3){
            // The field is replaced with the stripped text, so two letters plus an emoji show as
            // just the two letters next to the error toast.
            mEditNickName.setText(Utils.removeSurrogateArea(nickname));
            Toast.makeText(mContext, getResources().getString(R.string.input_nickname), Toast.LENGTH_SHORT).show();
            return;
        }

        HttpService httpService = new HttpService(SettingActivity.this, getResources().getString(R.string.waitingloagding));
        // The name is trimmed for the request and for the cached copy alike.
        httpService.updateProfile(mMyUserID, strippedNickname.trim(), mMyAge, mMyLocation, mMyProfileMsg, new HttpService.ResponseListener() {
            @Override
            public void onResponseResult(Boolean result, String jsonResult) {
                if (result) {
                    try {
                        JSONObject jsonData = new JSONObject(jsonResult);
                        String resultCode = jsonData.getString("result");
                        // Only on success are nickname, age and location copied into
                        // MainApplication and the screen closed; "exist" and "block" get their own
                        // messages and leave the screen open for another try.
                        if ("success".equals(resultCode)) {
                            Toast.makeText(SettingActivity.this, getString(R.string.profile_edit_success), Toast.LENGTH_SHORT).show();

                            MainApplication.SetUserNickName(strippedNickname.trim());
                            MainApplication.SetUserAge(mMyAge);
                            MainApplication.SetUserLocation(mMyLocation);
                            finish();
                        } else if("exist".equals(resultCode)) {
                            Toast.makeText(SettingActivity.this, getString(R.string.nickname_already_exist), Toast.LENGTH_SHORT).show();
                        } else if("block".equals(resultCode)) {
                            Toast.makeText(SettingActivity.this, getString(R.string.error_nickname_has_block_word), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(SettingActivity.this, getString(R.string.profile_edit_fail), Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException ex) {
                        Toast.makeText(mContext, ex.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(mContext, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Click handler for the send button, registered in onCreate.
     */
    public void onClickOk(View v){
        saveProfile();
    }


    /**
     * Closes without saving; edits held in the mMy fields are dropped with the activity.
     */
    public void onClickCancel(View v){
        finish();
    }

    /**
     * Defers to the default handling, which finishes the activity without saving.
     */
    @Override
    public void onBackPressed(){
        super.onBackPressed();

    }

    /**
     * The lifecycle overrides below only call the superclass; no state is saved or restored, so
     * the profile is fetched again whenever onCreate runs.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Path for the cropped image, built from the current mNewImageName; the crop intent writes
     * here and the upload reads from here.
     */
    private Uri createSaveCropFile(){
        String profilePath = Utils.getLocalProfilePath(getApplicationContext(), mNewImageName);
        return Uri.fromFile(new File(profilePath));
    }

    /**
     * Path for the uncropped image: the camera writes here, the album copy lands here, and the
     * crop reads from it.
     */
    private Uri createSaveCropTempFile(){
        String localProfilePath = Utils.getLocalProfilePath(getApplicationContext(), mNewImageName);

        return Uri.fromFile(new File(localProfilePath));
    }

    /**
     * This returns the file behind a media URI by reading its DATA column, taking the most
     * recently modified row. A null URI searches all external images. It returns null when the
     * query gives no rows or the row has no path.
     */
    private File getImageFile(Uri uri) {
        String[] projection = new String[]{
                MediaStore.Images.Media.DATA
        };

        if (uri == null) {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        Cursor cursor = getContentResolver().query(uri, projection, null, null, MediaStore.Images.Media.DATE_MODIFIED + " desc");

        if (cursor == null || cursor.getCount() < 1) {
            if (cursor != null) cursor.close();
            return null;
        }

        // getColumnIndexOrThrow throws IllegalArgumentException if the result has no DATA column,
        // rather than returning -1.
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

        cursor.moveToFirst();

        String path = cursor.getString(column_index);

        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        return path == null ? null : new File(path);
    }

    /**
     * Names a new file before launching the camera so that EXTRA_OUTPUT and the later crop input
     * resolve to the same path.
     */
    private void takePhotoAction() {
        mNewImageName = Utils.getNowDateTime("yyyyMMddHHmmss")+".jpg";
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, createSaveCropTempFile());
        startActivityForResult(intent, PICK_FROM_CAMERA);
    }

    private Uri getTempUri() {
        return Uri.fromFile(getTempFile());
    }

    /**
     * Returns temp.jpg in the external storage root when storage is mounted, else null; an
     * IOException from createNewFile is caught and the File is returned anyway.
     */
    private File getTempFile() {
        if (isSDCARDMOUNTED()) {
            File f = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
            try {
                f.createNewFile();
            } catch (IOException e) {
            }
            return f;
        }
        return null;
    }

    /**
     * True only for MEDIA_MOUNTED; a read-only mount reports MEDIA_MOUNTED_READ_ONLY and gives
     * false.
     */
    private boolean isSDCARDMOUNTED() {
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED))
            return true;
        return false;
    }

    /**
     * The name is set before the pick so the album copy and the crop input point to
     * the same temp file.
     */
    private void takeAlbumAction(){
        mNewImageName = Utils.getNowDateTime("yyyyMMddHHmmss")+".jpg";
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, PICK_FROM_ALBUM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed child activities are ignored, so mNewImageName keeps the name set
        // when the pick began.
        if (resultCode != RESULT_OK) {
            return;
        }

        Intent intentCrop;
        switch (requestCode) {
            case PICK_FROM_ALBUM:
                // copy the picked image to the temp file, then crop it like a camera shot; an image
                // with no file behind it, or a failed copy, goes no further
                File picked = getImageFile(data.getData());
                if (picked == null || !copyFile(picked, new File(createSaveCropTempFile().getPath()))) {
                    break;
                }
            // Reached directly after a camera shot, or by falling through from the album case once
            // the copy is in place.
            case PICK_FROM_CAMERA:
                // Asks a crop activity for a square 512 by 512 image, scaled to fit the output
                // size.
                intentCrop = new Intent("com.android.camera.action.CROP");
                intentCrop.setDataAndType(createSaveCropTempFile(), "image/*");
                intentCrop.putExtra("outputX", 512);
                intentCrop.putExtra("outputY", 512);
                intentCrop.putExtra("aspectX", 1);
                intentCrop.putExtra("aspectY", 1);
                intentCrop.putExtra("scale", true);
                // A fresh timestamped name is taken here, after the crop input URI was built,
                // so the cropped output goes to a different file than the uncropped
                // temp image.
                mNewImageName = Utils.getNowDateTime("yyyyMMddHHmmss")+".jpg";
                intentCrop.putExtra("output", createSaveCropFile());

                startActivityForResult(intentCrop, CROP_FROM_CAMERA);
                break;
            case CROP_FROM_CAMERA:
                // mNewImageName still holds the name set when the crop was started, so this
                // path points at the crop output file.
                final String saveFileName = createSaveCropFile().getPath();
                // Uploads the crop output under its timestamp name; on "success" the returned URL
                // is cached in MainApplication and shown in the circular image view.
                HttpService httpService = new HttpService(SettingActivity.this, getResources().getString(R.string.waitingImageUploading));

                httpService.uploadImage("after", mNewImageName, saveFileName, new HttpService.ResponseListener() {
                    @Override
                    public void onResponseResult(Boolean result, String jsonResult) {
                        if (result) {
                            try {
                                JSONObject jsonData = new JSONObject(jsonResult);
                                String resultCode = jsonData.getString("result");
                                if ("success".equals(resultCode)) {
                                    mMyProfileUrl = jsonData.getString("profile_img_url");

                                    MainApplication.SetUserProfileImgUrl(mMyProfileUrl);

                                    Picasso.get()
                                            .load(mMyProfileUrl)
                                            .fit()
                                            .placeholder(R.drawable.default_profile)
                                            .transform(new CircleTransform())
                                            .into(mImgProfile);

                                }
                            } catch (JSONException ex) {
                                Toast.makeText(mContext, ex.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
                break;
            // The dialog returns "target", "key" and "value". The age case stores the key, which
            // is the bare age, and shows the labelled value; the message case stores and shows the
            // message text itself.
            case SELECT_DROP_DOWN_ITEM:
                String target = data.getStringExtra("target");
                String selectedKey = data.getStringExtra("key");
                String resultValue = data.getStringExtra("value");

                if(target.equals("age")) {
                    mMyAge = selectedKey;
                    et_Age.setText(resultValue);
                }
                if(target.equals("msg")) {
                    mMyProfileMsg = resultValue;
                    et_Msg.setText(resultValue);
                }

                break;
        }
    }

    /**
     * Returns true only when the source opened, every byte was written and the output closed; any
     * IOException gives false. The input stream is closed here in the finally block.
     */
    public static boolean copyFile(File src, File dst) {
        boolean result = false;
        try {
            InputStream in = new FileInputStream(src);
            try {
                result = copyToFile(in, dst);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            result = false;
        }
        return result;
    }

    /**
     * Writes the whole stream to destFile, replacing its contents, and closes only the output
     * stream; the caller owns and closes the input.
     */
    private static boolean copyToFile(InputStream inputStream, File destFile) {
        try {
            OutputStream out = new FileOutputStream(destFile);

            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[4096];
                int len;
                // read returns -1 at the end of the stream; a zero-length read writes nothing and
                // the loop reads again.
                while ((len = inputStream.read(buf)) >= 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }


}
