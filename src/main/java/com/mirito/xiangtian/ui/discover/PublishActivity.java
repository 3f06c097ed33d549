/*
 * Lets the user pick a photo from the camera or a picker, shows it on a pager of five watermark
 * pages, and posts the page on screen as a rendered file together with text, address and weather.
 * initData reads the starting path from the launching intent, and initView decodes it to screen
 * width and builds the adapter. onActivityResult turns each new pick into a file path, stores it
 * in mImagePath and rebuilds the pages through setupImage. mImagePath and mCameraTempFile survive
 * recreation through onSaveInstanceState. Sharing asks the visible page for its rendered file and
 * uploads it in PostThreadTask, which closes the screen with RESULT_OK once an answer comes back.
 */
package com.mirito.xiangtian.ui.discover;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;

import com.ixnelio.framework.LibConfig;
import com.ixnelio.framework.kit.FileOperation;
import com.ixnelio.framework.kit.StringKit;
import com.ixnelio.framework.log.Logger;
import com.mirito.xiangtian.MyApplication;
import com.mirito.xiangtian.R;
import com.mirito.xiangtian.bean.RealState;
import com.mirito.xiangtian.bean.XTResult;
import com.mirito.xiangtian.cache.CacheCenter;
import com.mirito.xiangtian.service.DiscoverServiceCenter;
import com.mirito.xiangtian.util.Utils;
import com.mirito.xiangtian.view.LibToast;
import com.mirito.xiangtian.view.ProcessDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PublishActivity extends FragmentActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

  /**
   * Path of the picture on the pages: first from the launching intent, then overwritten on every
   * activity result, and empty when a result resolved no path.
   */
  private String mImagePath;
  /**
   * The rendered page file that postThread last built for upload.
   */
  private File mImageFile;
  /**
   * Target file for the camera, created before the camera starts; it is kept in the saved state so
   * the 5001 result can still find it after the screen is recreated.
   */
  private File mCameraTempFile;
  private ScrollView mScrollView;
  private ViewPager mVpImage;
  private EditText mEtContent;
  private ImageAdapter mImageAdapter;

  /**
   * Main-thread handler, used to run a scroll after the next layout pass.
   */
  private Handler mHandler = new Handler();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_publish);
    // The intent's path is read first, so a saved path read next replaces it before initView
    // decodes it.
    initData();
    if (savedInstanceState != null) {
      // The system may recreate this screen, e.g. while the camera is open: the chosen photo and
      // the camera's file come back here.
      mImagePath = savedInstanceState.getString("image_path");
      mCameraTempFile = (File) savedInstanceState.getSerializable("camera_temp_file");
    }
    initView();
    if (savedInstanceState != null) {
      // The pager first shows the pages the system recreated, which hold no photo; once it has
      // laid them out they are replaced with this adapter's pages.
      mVpImage.post(new Runnable() {
        @Override
        public void run() {
          mImageAdapter.notifyDataSetChanged();
        }
      });
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The keys must match the ones read back in onCreate.
    outState.putString("image_path", mImagePath);
    outState.putSerializable("camera_temp_file", mCameraTempFile);
  }

  /**
   * A missing extra leaves mImagePath null, which TextUtils.isEmpty treats as empty, so no picture
   * is decoded.
   */
  private void initData() {
    Intent intent = getIntent();
    if (intent != null) {
      mImagePath = intent.getStringExtra("pulish_image_path");
    }
  }

  private void initView() {
    mScrollView = (ScrollView) findViewById(R.id.sv_publish);
    mVpImage = (ViewPager) findViewById(R.id.vp_water_mark_fragment);
    // With no path this is null; the adapter still makes five pages, which then show neither
    // picture nor watermark.
    Bitmap compressedBmp = getCompressdImage(mImagePath);
    mImageAdapter = new ImageAdapter(getSupportFragmentManager(), compressedBmp);
    mVpImage.setAdapter(mImageAdapter);
    if (compressedBmp != null) {
      // The pager height keeps the bitmap's aspect ratio at full screen width, e.g. an 800x600
      // bitmap on a 1080 px wide screen gives 600 / 800 * 1080 = 810.
      int ivHeight = (int) ((float) compressedBmp.getHeight() / compressedBmp.getWidth() * MyApplication.getDisplayMetrics().widthPixels);
      ViewGroup.LayoutParams params = mVpImage.getLayoutParams();
      params.height = ivHeight;
      mVpImage.setLayoutParams(params);
    }
    mVpImage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      
      @Override
      public void onPageSelected(int arg0) {
      }
      
      @Override
      public void onPageScrolled(int arg0, float arg1, int arg2) {
        // This runs on every frame of a swipe, so the ScrollView stays disabled until the pager is
        // idle again.
        mScrollView.setEnabled(false);
      }
      
      @Override
      public void onPageScrollStateChanged(int arg0) {
        // The swipe is over: the ScrollView scrolls again.
        if (arg0 == ViewPager.SCROLL_STATE_IDLE) {
          mScrollView.setEnabled(true);
        }
      }
    });

    mEtContent = (EditText) findViewById(R.id.et_content_publish);
    CheckBox cbAddr = (CheckBox) findViewById(R.id.cb_addr_publish);
    cbAddr.setOnCheckedChangeListener(this);
    CheckBox cbContent = (CheckBox) findViewById(R.id.cb_text_publish);
    cbContent.setOnCheckedChangeListener(this);
    
    ImageButton btnPhoto = (ImageButton) findViewById(R.id.btn_photo_publish);
    btnPhoto.setOnClickListener(this);
    ImageButton btnShare = (ImageButton) findViewById(R.id.btn_share_publish);
    btnShare.setOnClickListener(this);
    ImageButton btnClose = (ImageButton) findViewById(R.id.btn_close_publish);
    btnClose.setOnClickListener(this);
    ImageButton btnMore = (ImageButton) findViewById(R.id.btn_more_publish);
    btnMore.setOnClickListener(this);
  }

  /**
   * Does nothing if the path is empty or decoding fails, which leaves the old pages in place;
   * otherwise it resizes the pager as initView does and replaces all five pages.
   */
  private void setupImage(String imagePath) {
    if (!TextUtils.isEmpty(imagePath)) {
      Bitmap compressedBmp = getCompressdImage(imagePath);
      if (compressedBmp != null) {
        int ivHeight = (int) ((float) compressedBmp.getHeight() / compressedBmp.getWidth() * MyApplication.getDisplayMetrics().widthPixels);
        ViewGroup.LayoutParams params = mVpImage.getLayoutParams();
        params.height = ivHeight;
        mVpImage.setLayoutParams(params);
        mImageAdapter.refresh(compressedBmp);
      }
    }
  }

  /**
   * Decodes in two passes: first only the bounds, from which Utils.calculateInSampleSize derives a
   * sample size against the screen width, then the sampled bitmap. Returns null for an empty path
   * or when decoding fails.
   */
  private Bitmap getCompressdImage(String imagePath) {
    Bitmap bitmap = null;
    if (!TextUtils.isEmpty(imagePath)) {
      BitmapFactory.Options opts = new BitmapFactory.Options();
      opts.inJustDecodeBounds = true;
      // With inJustDecodeBounds set, decodeFile returns no bitmap and only fills the size fields
      // of opts.
      BitmapFactory.decodeFile(mImagePath, opts);
      opts.inSampleSize = Utils.calculateInSampleSize(opts, MyApplication.getDisplayMetrics().widthPixels);
      opts.inJustDecodeBounds = false;
      bitmap = BitmapFactory.decodeFile(mImagePath, opts);
    }
    return bitmap;
  }

  /** 选择文件 */
  private void showPhotoSourceDialog() {
    // The item index is the position in the array: 0 opens the camera and 1 the picker. The null
    // listener on the negative button just closes the dialog.
    new AlertDialog.Builder(PublishActivity.this, AlertDialog.THEME_HOLO_LIGHT)
    .setTitle("上传图片")
    .setItems(new String[] { "拍照", "相册" },
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case 0:
                    getPhotoFromCamera();
                  break;
                case 1:
                    getPhotoFromAlbum();
                  break;
                }
              }
            }).setNegativeButton("取消", null)
    .show();
  }
  

  /**
   * Each picker gets its own request code: 5002 is GET_CONTENT, whose uri is resolved through the
   * MediaStore DATA column, and 5003 is OPEN_DOCUMENT, whose uri may come from any document
   * provider. onActivityResult branches on these codes.
   */
  private void getPhotoFromAlbum() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
      Intent intent = new Intent();
      intent.setType("image/*");
      intent.setAction(Intent.ACTION_GET_CONTENT);
      startActivityForResult(intent, 5002);
    } else {
      Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType("image/*");
      startActivityForResult(intent, 5003);
    }
  }

  /**
   * Each shot gets a new random file in the cache upload folder, and EXTRA_OUTPUT makes the camera
   * write the full picture there, so the result intent need not carry the image. Any exception,
   * such as startActivityForResult finding no camera app, is logged and reported with a toast.
   */
  private void getPhotoFromCamera() {
    try {
      Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      String imagePath = LibConfig.getCacheRootFolder() + "upload" + "/";
      File imageDir = new File(imagePath);
      if (!imageDir.exists()) {
        imageDir.mkdirs();
      }
      String imageName = UUID.randomUUID().toString() + ".jpg";
      mCameraTempFile = new File(imagePath + imageName);
      intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCameraTempFile));
      startActivityForResult(intent, 5001);
    } catch (Exception e) {
      Logger.e("leo", e.getMessage(), e);
      LibToast.show("无法打开相机");
    }
  }

  /**
   * Collects the post's inputs; weather and temperature come from DiscoverFragment's RealState,
   * e.g. N_T "25" becomes "25°". The upload runs only when the page renders to a non-empty file;
   * otherwise a toast asks for a picture.
   */
  private void postThread() {
    String uuid = CacheCenter.getCurrentUser().getUuid();
    String content = mEtContent.getText().toString().trim();
    String addr = MyApplication.getInstance().getLocAddress();
    RealState realState = DiscoverFragment.getInstance().getRealState();
    String weather = "";
    String temperature = "";
    if (realState != null) {
      weather = realState.getWeatherDesc();
      temperature = realState.getN_T() + "°";
    }
    // Only the page on screen is rendered, so the template the user swiped to is the one sent.
    WaterMarkFragment fragment = mImageAdapter.getItem(mVpImage.getCurrentItem());
    mImageFile = fragment.getUploadFile();
    Logger.d("leo", "uploadFileLength:" + (mImageFile == null ? 0 : mImageFile.length()));
    if (mImageFile != null && mImageFile.length() > 0) {
      if (TextUtils.isEmpty(content)) {
        content = "";
      }
      // A null address becomes an empty string before it reaches the task.
      if (TextUtils.isEmpty(addr)) {
        addr = "";
      }
      if (TextUtils.isEmpty(weather)) {
        weather = "";
      }
      if (TextUtils.isEmpty(temperature)) {
        temperature = "";
      }
      // The thread pool executor lets this upload run alongside other AsyncTasks instead of
      // waiting in the serial queue.
      new PostThreadTask(uuid, content, mImageFile, addr, weather, temperature).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    } else {
      LibToast.show("请添加图片");
    }
  }

  /**
   * Inner class holding the activity: onPreExecute shows a progress dialog on the main thread,
   * doInBackground calls the service, and onPostExecute dismisses the dialog.
   */
  class PostThreadTask extends AsyncTask<Void, Void, XTResult<Void>> {

    String uuid;
    String content;
    File imageFile;
    String addr;
    String weather;
    String temperature;

    ProcessDialog dialog;
    
    public PostThreadTask(String uuid, String content, File imageFile, String addr, String weather, String temperature) {
      this.uuid = uuid;
      this.content = content;
      this.imageFile = imageFile;
      this.addr = addr;
      this.weather = weather;
      this.temperature = temperature;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      dialog = new ProcessDialog(PublishActivity.this);
      dialog.show();
    }

    @Override
    protected XTResult<Void> doInBackground(Void... params) {
      return DiscoverServiceCenter.postThread(uuid, content, imageFile, addr, weather, temperature);
    }

    @Override
    protected void onPostExecute(XTResult<Void> result) {
      super.onPostExecute(result);
      dialog.dismiss();
      // Any non-null result ends the screen: its message is toasted and the launching intent is
      // returned with RESULT_OK. A null result shows the error and keeps the screen open, so the
      // user can share again.
      if (result != null) {
        LibToast.show(result.getMessage());
        setResult(Activity.RESULT_OK, getIntent());
        finish();
      } else {
        Utils.showError();
      }
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.btn_close_publish:
      finish();
      break;
    case R.id.btn_photo_publish:
      showPhotoSourceDialog();
      break;
    case R.id.btn_share_publish:
      postThread();
      break;
    case R.id.btn_more_publish:
      LibToast.show("敬请期待");
      break;
    }
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    switch (buttonView.getId()) {
    case R.id.cb_addr_publish:
      WaterMarkFragment fragment = mImageAdapter.getItem(mVpImage.getCurrentItem());
      fragment.hideOrShowAddress();
      break;
    case R.id.cb_text_publish:
      if (isChecked) {
        mEtContent.setVisibility(View.VISIBLE);
        // Posted so that fullScroll runs after the field that has just been shown is laid out; run
        // at once, the scroll range would not include it yet.
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            mScrollView.fullScroll(View.FOCUS_DOWN);
          }
        });
      } else {
        mEtContent.setVisibility(View.GONE);
      }
      break;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Uri uri = null;
    String imagePath = "";
    if (data != null) {
      uri = data.getData();
    }
    switch (requestCode) {
    case 5001: // 拍照模式返回
      if (Activity.RESULT_OK == resultCode) {
        Logger.d("leo", "camera ok");
        // With EXTRA_OUTPUT the camera returns no uri, so the path is the file chosen before the
        // camera was launched.
        imagePath = mCameraTempFile.getAbsolutePath();
      }
      break;
    case 5002: // 相册选择返回
      if (uri != null) {
        try {
          String[] proj = { MediaStore.Images.Media.DATA };
          // Asks the provider for the DATA column, the file path behind the uri.
          Cursor actualimagecursor = this.managedQuery(uri, proj, null, null, null);
          int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
          actualimagecursor.moveToFirst();
          imagePath = actualimagecursor.getString(actual_image_column_index);
        } catch (Exception e) {
          Logger.e("leo", e.getMessage(), e);
        }
      }
      break;
    case 5003: // sdk >= 19 相册选择返回
      if (uri != null && !"com.android.providers.media.documents".equals(uri.getAuthority())) {
        // Other providers, e.g. the downloads, give no MediaStore id: the picture is copied into
        // the upload folder, as the camera's photo is written there.
        try {
          String folder = LibConfig.getCacheRootFolder() + "upload" + "/";
          String imageName = UUID.randomUUID().toString() + ".jpg";
          // The whole stream is read into memory and then written out, and imagePath is set only
          // if the save succeeds.
          if (FileOperation.save(StringKit.stream2Bytes(getContentResolver().openInputStream(uri)), folder, imageName)) {
            imagePath = folder + imageName;
          }
        } catch (Exception e) {
          Logger.e("leo", e.getMessage(), e);
        }
      } else if (uri != null) {
        try {
          // The media provider's document ids take the form "type:id", e.g. "image:42", and the
          // part after the colon is the MediaStore _ID.
          String wholeID = DocumentsContract.getDocumentId(uri);
          // Split at colon, use second item in the array
          String id = wholeID.split(":")[1];
          String[] column = { MediaStore.Images.Media.DATA };
          // where id is equal to
          String sel = MediaStore.Images.Media._ID + "=?";

          // Looks up the file path by _ID; imagePath is set only when a row matches.
          Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel, new String[] { id }, null);
          int columnIndex = cursor.getColumnIndex(column[0]);

          if (cursor.moveToFirst()) {
            imagePath = cursor.getString(columnIndex);
          }
          cursor.close();
        } catch (Exception e) {
          Logger.e("leo", e.getMessage(), e);
        }
      }
      break;
    }
    // Assigned even when empty, so a result that resolved nothing also clears the stored path.
    mImagePath = imagePath;
    setupImage(mImagePath);
  }

  /**
   * Five pages, one per watermark template index from 0 to 4, all sharing one bitmap. getItem
   * returns the list entry, which serves both the pager and the activity's lookups of the page on
   * screen.
   */
  class ImageAdapter extends FragmentStatePagerAdapter {

    private List<WaterMarkFragment> mFragmentList;

    public ImageAdapter(FragmentManager fm, Bitmap bitmap) {
      super(fm);
      mFragmentList = new ArrayList<WaterMarkFragment>();
      // The count must match the layouts water_mark_template_0 to _4 that WaterMarkFragment looks
      // up by index.
      for (int i = 0; i < 5; i++) {
        mFragmentList.add(new WaterMarkFragment(bitmap, i));
      }
    }

    @Override
    public WaterMarkFragment getItem(int position) {
      return mFragmentList.get(position);
    }

    @Override
    public int getCount() {
      return mFragmentList == null ? 0 : mFragmentList.size();
    }

    @Override
    public int getItemPosition(Object object) {
      // POSITION_NONE makes notifyDataSetChanged drop and recreate every page, which is how
      // refresh and the restore in onCreate get new fragments shown.
      return PagerAdapter.POSITION_NONE;
    }

    public void refresh(Bitmap bitmap) {
      // All pages are rebuilt with the new bitmap, so address toggles made on the old pages are
      // lost.
      mFragmentList.clear();
      for (int i = 0; i < 5; i++) {
        mFragmentList.add(new WaterMarkFragment(bitmap, i));
      }
      notifyDataSetChanged();
    }
  }
}
