/*
 * Shows the current user's cached detail (nickname, phone, gender and head image) and lets the
 * user edit it. The nickname, phone and gender rows open child screens under request code 1003. On
 * RESULT_OK the detail is reloaded from CacheCenter, and RESULT_OK is passed on to this activity's
 * own caller. A new head image comes from the camera or the gallery and goes to a crop activity.
 * SendPictures uploads the cropped file, and GetUserDetailTask then refetches, caches and redraws
 * the detail. The mPhotoPath field carries the current image file through these steps and survives
 * recreation.
 */
package com.mirito.xiangtian.ui.member;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnelio.framework.LibConfig;
import com.ixnelio.framework.kit.ImageKit;
import com.ixnelio.framework.kit.PreferenceKit;
import com.ixnelio.framework.kit.StringKit;
import com.ixnelio.framework.log.Logger;
import com.mirito.xiangtian.R;
import com.mirito.xiangtian.bean.UserDetail;
import com.mirito.xiangtian.bean.XTResult;
import com.mirito.xiangtian.cache.CacheCenter;
import com.mirito.xiangtian.service.ServiceCenter;
import com.mirito.xiangtian.service.UserServiceCenter;
import com.mirito.xiangtian.ui.base.BaseActivity;
import com.mirito.xiangtian.util.ContentUriUtil;
import com.mirito.xiangtian.util.Utils;
import com.mirito.xiangtian.view.LibToast;
import com.mirito.xiangtian.view.ProcessDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

/**
 * 会员详细信息
 */
public class MemberDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request codes for the picker and crop results; each differs from the others and from 1003,
     * which the edit screens use.
     */
    private final static int REQUEST_CODE_LOCAL = 100;
    private final static int REQUEST_CODE_CAMERA = 101;
    private final static int REQUEST_CODE_LOCAL_KITKAT = 104;
    private final static int REQUEST_CROP = 103;
    /**
     * Output size, in pixels, asked of the crop activity: a 128 by 128 square.
     */
    private final static int HEAD_WIDTH = 128;
    private final static int HEAD_HEIGHT = 128;

    private ImageView mIvHead;
    private TextView mTvNickName;
    private TextView mTvPhoneNum;
    private TextView mTvGender;
    /**
     * Detail on screen; refreshUserDetail reads this field, so it is assigned before each refresh.
     */
    private UserDetail mUserInfo;
    /**
     * Image currently in the pipeline: the camera file, then the picked file, then the crop
     * output, and "" after a successful upload.
     */
    private String mPhotoPath;
    /**
     * Result of compressing the cropped file; only its null check gates the upload, since
     * SendPictures is handed the path, not this bitmap.
     */
    private Bitmap bitmap; //头像

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.member_detail);
        setTitle("个人信息");
        // initData must run first, because initView calls refreshUserDetail, which reads
        // mUserInfo.
        initData();
        initView();
        // The camera or crop app may outlive this activity; the path it writes to comes back here.
        if (savedInstanceState != null) {
            mPhotoPath = savedInstanceState.getString("head_img");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("head_img", mPhotoPath);
    }

    private void initData() {
        mUserInfo = CacheCenter.getCurrentUserDetail();
    }

    private void initView() {
        mIvHead = (ImageView) findViewById(R.id.user_iv_head);
        mTvNickName = (TextView) findViewById(R.id.user_tv_nickname);
        mTvPhoneNum = (TextView) findViewById(R.id.user_tv_phone_num);
        mTvGender = (TextView) findViewById(R.id.user_tv_gender);
        refreshUserDetail(mUserInfo);
        View layoutHead = findViewById(R.id.user_layout_head);
        layoutHead.setOnClickListener(this);
        View layoutNickName = findViewById(R.id.user_layout_nickname);
        layoutNickName.setOnClickListener(this);
        View layoutPhoneNum = findViewById(R.id.user_layout_phone_num);
        layoutPhoneNum.setOnClickListener(this);
        View layoutGender = findViewById(R.id.user_layout_gender);
        layoutGender.setOnClickListener(this);
        View layoutChangePassWord = findViewById(R.id.user_layout_change_password);
        layoutChangePassWord.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_layout_head:
                // Only list positions 2 and 3 start a pick; any other item just closes the dialog.
                final CharSequence[] items = getResources().getStringArray(R.array.dialog_upload_pic_items);
                new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                        .setTitle("设置头像")
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 2://照相
                                        selectPictureFromCamera();
                                        break;
                                    case 3://本地
                                        selectPictureFromLocal();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                break;
            // All three edit screens share request code 1003, so onActivityResult handles them
            // with one reload from the cache.
            case R.id.user_layout_nickname:
                Intent intent = new Intent(this, ChangeNameActivity.class);
                startActivityForResult(intent, 1003);
                break;
            case R.id.user_layout_phone_num:
                intent = new Intent(this, CheckOldPhoneNumActivity.class);
                startActivityForResult(intent, 1003);
                break;
            case R.id.user_layout_gender:
                intent = new Intent(this, ChangeGenderActivity.class);
                startActivityForResult(intent, 1003);
                break;
            case R.id.user_layout_change_password:
                intent = new Intent(this, ChangePasswordActivity.class);
                // Started without a result, so a password change causes no reload.
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * 拍照获取图片
     */
    private void selectPictureFromCamera() {
        try {
            // EXTRA_OUTPUT below tells the camera app to write the picture to head_photo.jpg.
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            File file = new File(LibConfig.getCacheRootFolder());
            if (!file.exists()) {
                file.mkdirs();
            }
            File f = getPhotoFile();
            mPhotoPath = f.getAbsolutePath();
            PreferenceKit.putString(this, "head_img", mPhotoPath);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
            startActivityForResult(intent, REQUEST_CODE_CAMERA);
        } catch (Exception e) {
            Logger.e("leo", e.getMessage(), e);
        }
    }

    /**
     * 从相册中取图片
     */
    private void selectPictureFromLocal() {
        // Creates the cache root because the crop step later writes head_upload.jpg there.
        File file = new File(LibConfig.getCacheRootFolder());
        if (!file.exists()) {
            file.mkdirs();
        }
        // Below KitKat the GET_CONTENT result is resolved through the MediaStore DATA column; from
        // KitKat on, ACTION_PICK is used and ContentUriUtil resolves its Uri, so the two request
        // codes keep the paths apart.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent();
            /* 开启Pictures画面Type设定为image */
            intent.setType("image/*");
            /* 使用Intent.ACTION_GET_CONTENT这个Action */
            intent.setAction(Intent.ACTION_GET_CONTENT);
            /* 取得相片后返回本画面 */
            startActivityForResult(intent, REQUEST_CODE_LOCAL);
        } else {
            Intent intent = new Intent(
                    Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_CODE_LOCAL_KITKAT);
        }
    }

    /**
     * 刷新用户信息界面
     * @param userInfo
     */
    private void refreshUserDetail(UserDetail userInfo){
        // Draws from the mUserInfo field, not the argument; every caller has assigned mUserInfo
        // first. Nothing is drawn when the detail is null.
        if(mUserInfo != null){
            Utils.setTextView(mTvNickName, mUserInfo.getNickname());
            Utils.setTextView(mTvPhoneNum, mUserInfo.getPhone());
            Utils.setTextView(mTvGender, mUserInfo.getFormattedSex());
            ImageLoader.getInstance().displayImage(ServiceCenter.getServerResource(mUserInfo.getImageurl()), mIvHead);
        }
    }

    /**
     * Sends the image at mPhotoPath to a crop activity. mPhotoPath is then pointed at
     * head_upload.jpg, so the REQUEST_CROP result uploads that file. If no crop activity exists,
     * the user is told so, and mPhotoPath still names the cropped file.
     */
    private void dispatchCropImage() {
        // Without a source path there is nothing to crop and no request is started.
        if (mPhotoPath != null) {
            try {
                Intent intent = new Intent("com.android.camera.action.CROP");
                intent.setDataAndType(Uri.fromFile(new File(mPhotoPath)), "image/*");
                intent.putExtra("crop", "true");
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                intent.putExtra("outputX", HEAD_WIDTH);
                intent.putExtra("outputY", HEAD_HEIGHT);
                intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                File f = getCroppedHeadFile();
                // Because this happens before startActivityForResult, state saved while the crop
                // app runs already holds the output path.
                mPhotoPath = f.getAbsolutePath();
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
                startActivityForResult(intent, REQUEST_CROP);
            }catch (ActivityNotFoundException e){
                Logger.e("leo", e.getMessage(), e);
                LibToast.show("没有可以裁剪图片的应用");
            }
        }
    }

    /**
     * Fixed camera target; each capture overwrites the last one.
     */
    private static File getPhotoFile(){
        return new File(LibConfig.getCacheRootFolder(), "head_photo.jpg");
    }

    /**
     * Kept apart from the camera file so deletePhoto can remove the raw photo without touching the
     * upload.
     */
    private static File getCroppedHeadFile(){
        return new File(LibConfig.getCacheRootFolder(), "head_upload.jpg");
    }

    /**
     * Returns true only if an existing regular file was deleted; a missing path, a directory or an
     * exception gives false.
     */
    public static boolean deleteFile(File file){
        boolean status = false;
        try{
            if (file.exists() && file.isFile()){
                status = file.delete();
            }
        }catch (Exception e){
            Logger.e("leo", "error:" + e);
        }
        return status;
    }

    private void deletePhoto(){
        deleteFile(getPhotoFile());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // A RESULT_OK from an edit screen is passed on to this activity's caller so it reloads
            // too.
            case 1003:
                if(resultCode == RESULT_OK){
                    setResult(RESULT_OK, getIntent());
                    mUserInfo = CacheCenter.getCurrentUserDetail();
                    refreshUserDetail(mUserInfo);
                }
                break;
            default:
                break;
        }
        if (resultCode == RESULT_OK) {
            // isCrop decides whether this result leads to an upload. Only REQUEST_CROP sets it;
            // camera and picker results start cropping instead, and other request codes, such as
            // 1003, upload nothing.
            boolean isCrop = false;
            Uri uri;
            if (requestCode == REQUEST_CODE_CAMERA) {
                // The camera wrote to mPhotoPath, which may have been restored from saved state;
                // the preference copy is cleared before cropping.
                if (StringKit.isNotEmpty(mPhotoPath)) {
                    PreferenceKit.putString(this, "head_img", null);
                    isCrop = false;
                    dispatchCropImage();
                }
            } else if (requestCode == REQUEST_CODE_LOCAL) {
                uri = data.getData();
                if (uri != null) {
                    try {
                        String[] proj = { MediaStore.Images.Media.DATA };
                        // Looks up the file path in the MediaStore DATA column for the returned
                        // Uri; a failed lookup is caught below and no crop starts.
                        Cursor actualimagecursor = managedQuery(uri, proj, null, null, null);
                        int actual_image_column_index = actualimagecursor
                                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        actualimagecursor.moveToFirst();
                        String img_path = actualimagecursor
                                .getString(actual_image_column_index);
                        Logger.d("leo", "File Path:" + img_path);
                        File f = new File(img_path);
                        mPhotoPath = f.getAbsolutePath();
                        isCrop = false;
                        dispatchCropImage();

                    } catch (Exception e) {
                        Logger.e("leo", e.getMessage(), e);
                    }
                }
            } else if(requestCode == REQUEST_CODE_LOCAL_KITKAT){
                uri = data.getData();
                // If ContentUriUtil returns null, dispatchCropImage does nothing.
                mPhotoPath = ContentUriUtil.getPath(this, uri);

                isCrop = false;
                dispatchCropImage();
            } else if (requestCode == REQUEST_CROP) {
                isCrop = true;
            }

            // Only a crop result gets here, with mPhotoPath naming the cropped file. Should it be
            // "" after an earlier success, compressBitmap decides what happens in that case.
            if(mPhotoPath != null && isCrop){
                // Removes the raw camera photo; the cropped file that mPhotoPath names is kept for
                // the upload.
                deletePhoto();
                bitmap = ImageKit.compressBitmap(mPhotoPath);
                // 用sendPictures发送
                if (bitmap != null) {
                    new SendPictures(mPhotoPath).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        } else {
            // A cancelled or failed result, including a cancelled crop, deletes the raw camera
            // photo.
            deletePhoto();
        }
    }

    /**
     * 发送头像文件
     */
    class SendPictures extends AsyncTask<Void, Void, XTResult<Void>> {

        /**
         * Captured when the task is built, so later changes to mPhotoPath do not affect this
         * upload.
         */
        private String filepath;
        ProcessDialog dialog;

        public SendPictures(String filepath) {
            super();
            this.filepath = filepath;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProcessDialog(MemberDetailActivity.this);
            dialog.show();
        }

        @Override
        protected XTResult<Void> doInBackground(Void... params) {
            XTResult<Void> result = null;
            try {

                File imageFile = new File(filepath);
                Logger.d("leo", "filepath:" + filepath + "] len:" + imageFile.length());
                // Multipart body: the file as part "image" (image/jpeg) and the current user's
                // uuid as part "token".
                MultipartEntity entity = new MultipartEntity();
                ContentBody fileBody = new FileBody(imageFile, "image/jpeg");
                entity.addPart("image", fileBody);
                ContentBody tokenBody = new StringBody(CacheCenter.getCurrentUser().getUuid());
                entity.addPart("token", tokenBody);
                result = UserServiceCenter.changeUserHeadImage(entity);
            } catch (Exception e) {
                Logger.e("leo", "" + e);
            }

            // An exception leaves this null, which onPostExecute reports through Utils.showError.
            return result;
        }

        @Override
        protected void onPostExecute(XTResult<Void> result) {
            super.onPostExecute(result);
            dialog.dismiss();
            if (result != null) {
                if (result.isResultOk()) {
                    // Clearing the path marks the upload done; RESULT_OK tells the caller to
                    // reload, and the refetch brings the new image URL into the cache and the
                    // view.
                    mPhotoPath = "";
                    MemberDetailActivity.this.setResult(RESULT_OK, getIntent());
                    new GetUserDetailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    LibToast.show(result.getMessage());
                }
            } else {
                Utils.showError();
            }
        }
    }

    /**
     * Refetches the detail after an upload; on success it caches the detail, redraws, confirms
     * with a toast and sets RESULT_OK again.
     */
    class GetUserDetailTask extends AsyncTask<Void, Void, XTResult<UserDetail>> {
        ProcessDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProcessDialog(MemberDetailActivity.this);
            dialog.show();
        }

        @Override
        protected XTResult<UserDetail> doInBackground(Void... params) {
            return UserServiceCenter.getUserDetail(CacheCenter.getCurrentUser().getUuid());
        }

        @Override
        protected void onPostExecute(XTResult<UserDetail> result) {
            super.onPostExecute(result);
            dialog.dismiss();
            if(result != null){
                if(result.isResultOk()){
                    mUserInfo = result.getInfo();
                    if(mUserInfo != null){
                        CacheCenter.cacheCurrentUserDetail(mUserInfo);
                        refreshUserDetail(mUserInfo);  //刷新用户信息
                        setResult(RESULT_OK, getIntent());
                        LibToast.show("上传成功");
                    }
                }
                // Runs on success and failure alike, so a non-empty server message also appears
                // after the success toast.
                String message = result.getMessage();
                if(!TextUtils.isEmpty(message)){
                    LibToast.show(result.getMessage());
                }
            }else{
                Utils.showError();
            }
        }
    }
}
