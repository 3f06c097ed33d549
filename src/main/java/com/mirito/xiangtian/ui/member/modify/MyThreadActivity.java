/*
 * Shows the signed-in user's own threads, one page at a time, in a pull-to-refresh scroll view.
 * Pulling down reloads page 1 and pulling up appends the next page. Swiping a row offers delete,
 * and each row also has share and like buttons. Every server call runs in an AsyncTask on the
 * shared thread pool, so several may be in flight at once and may finish in any order. Their
 * onPostExecute callbacks then edit the one adapter and the mPage counter on the main thread.
 */
package com.mirito.xiangtian.ui.member.modify;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.Platform.ShareParams;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.baoyz.swipemenulistview.NoScrollSwipeMenuListView;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView.OnMenuItemClickListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.ixnelio.framework.log.Logger;
import com.mirito.xiangtian.MyApplication;
import com.mirito.xiangtian.R;
import com.mirito.xiangtian.bean.ThreadInfo;
import com.mirito.xiangtian.bean.ThreadInfo.ThreadDetail;
import com.mirito.xiangtian.bean.User;
import com.mirito.xiangtian.bean.XTResult;
import com.mirito.xiangtian.cache.CacheCenter;
import com.mirito.xiangtian.service.DiscoverServiceCenter;
import com.mirito.xiangtian.ui.base.BaseActivity;
import com.mirito.xiangtian.ui.member.LoginActivity;
import com.mirito.xiangtian.util.Utils;
import com.mirito.xiangtian.view.LibToast;
import com.mirito.xiangtian.view.ProcessDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class MyThreadActivity extends BaseActivity {
  private PullToRefreshScrollView mScrollView;
  private NoScrollSwipeMenuListView mListView;
  private ListViewAdapter mAdapter;
  /**
   * Last page number asked for. It starts at 0, so the first load in onCreate asks for page 1.
   * Pull-down sets it back to 1, pull-up raises it, and GetThreadInfo lowers it again after an
   * empty or failed page.
   */
  private int mPage;
  private SwipeMenuCreator mMenuCreator;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_my_thread);
    setTitle("我的发帖");
    initView();
    // The pre-increment moves mPage from 0 to 1 before the task is built, so the task and the
    // counter agree on page 1.
    new GetThreadInfo(++mPage).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
  }
  private void initView(){
    mScrollView = (PullToRefreshScrollView) findViewById(R.id.sv_my_thread);
    // BOTH turns on pull-down (reload) and pull-up (next page) for the same view.
    mScrollView.setMode(Mode.BOTH);
    mScrollView.setOnRefreshListener(new OnRefreshListener2<ScrollView>() {
      @Override
      public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
        // Going back to 1 means the next pull-up asks for page 2, however far earlier loads got.
        // Page 1's reply also clears the adapter before adding rows.
        mPage = 1;
        new GetThreadInfo(mPage).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
      }
      @Override
      public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
        // Each pull-up moves to the next page before the request is made; onPostExecute steps it
        // back when that page fails or comes back empty.
        new GetThreadInfo(++mPage).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
      }
    });
    mListView = (NoScrollSwipeMenuListView) findViewById(R.id.lv_my_thread);
    mAdapter = new ListViewAdapter(this);
    mListView.setAdapter(mAdapter);
    // Each row's swipe menu gets a single red delete item, 90 dp wide after conversion to pixels.
    // Its menu index is therefore always 0, which is why the click handler below ignores index.
    mMenuCreator = new SwipeMenuCreator() {
      @Override
      public void create(SwipeMenu menu) {
        SwipeMenuItem deleteItem = new SwipeMenuItem(MyThreadActivity.this);
        deleteItem.setBackground(new ColorDrawable(Color.RED));
        deleteItem.setWidth(Utils.dip2px(MyThreadActivity.this, 90));
        deleteItem.setTitle("删除");
        deleteItem.setTitleSize(18);
        deleteItem.setTitleColor(Color.WHITE);
        menu.addMenuItem(deleteItem);
      }
    };
    mListView.setMenuCreator(mMenuCreator);
    mListView.setOnMenuItemClickListener(new OnMenuItemClickListener() {
      @Override
      public void onMenuItemClick(int position, SwipeMenu menu, int index) {
        // The thread id goes to the server. The adapter position is kept by the task and used
        // again to pick the row to remove when the reply arrives.
        ThreadDetail item = (ThreadDetail) mAdapter.getItem(position);
        if(item != null){
          new DeleteMyThreadTask(item.getTid(), position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
        }
      }
    });
  }
  
  /**
   * Deletes one of the user's threads. A progress dialog covers the screen while the call runs,
   * and the row at the stored position is removed only if the server reports success.
   */
  class DeleteMyThreadTask extends AsyncTask<Void, Void, XTResult<Void>>{
    private int tId;
    private ProcessDialog dialog;
    private int position;
    public DeleteMyThreadTask(int tId, int position){
      this.tId = tId;
      this.position = position;
    }
    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      dialog = new ProcessDialog(MyThreadActivity.this);
      dialog.show();
    }
    @Override
    protected XTResult<Void> doInBackground(Void... params) {
      // The id of the cached current user is read here on the worker thread.
      return DiscoverServiceCenter.deleteMyThread(CacheCenter.getCurrentUser().getUuid(), String.valueOf(tId));
    }
    @Override
    protected void onPostExecute(XTResult<Void> result) {
      super.onPostExecute(result);
      // The dialog is dismissed before the result is checked, so it closes on success, refusal and
      // failure alike.
      dialog.dismiss();
      if(result != null){
        if(result.isResultOk()){
          mAdapter.remove((ThreadDetail) mAdapter.getItem(position));
          mAdapter.notifyDataSetChanged();
        }
        // The server's message is shown whether or not it accepted the delete. A null result means
        // no reply could be read, so the generic error is shown instead.
        LibToast.show(result.getMessage());
      }else{
        Utils.showError();
      }
    }
  }

  /**
   * Loads one page of the user's threads. Page 1 replaces the adapter contents and later pages are
   * appended, which keeps the scroll position for pull-up.
   */
  class GetThreadInfo extends AsyncTask<Void, Void, XTResult<ThreadInfo>>{
    private int page;
    public GetThreadInfo(int page){
      this.page = page;
    }
    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    protected XTResult<ThreadInfo> doInBackground(Void... params) {
      // Stays empty when no user is cached. The request is still made, and the server's reply
      // decides what is shown.
      String uuid = "";
      User user = CacheCenter.getCurrentUser();
      if(user != null){
        uuid = user.getUuid();
      }
      return DiscoverServiceCenter.getMyThreadInfo(page, uuid);
    }
    @Override
    protected void onPostExecute(XTResult<ThreadInfo> result) {
      super.onPostExecute(result);
      // Called first so the pull indicator stops for every outcome, including null results and
      // errors.
      mScrollView.onRefreshComplete();
      // An empty page, or a failed one after the first, is asked for again by the next pull-up,
      // unless a later load has moved mPage on; a failed refresh keeps the rows and page 1.
      if((result == null || result.getInfo() == null ? page > 1 : result.getInfo().getThreadList() == null
          || result.getInfo().getThreadList().isEmpty()) && mPage == page){
        // Example: mPage is 3 and the pull-up for page 3 comes back with an empty list, so mPage
        // drops to 2 and the next pull-up asks for page 3 again. If a pull-down has already set
        // mPage to 1, then page 3's reply no longer matches and mPage is left alone.
        mPage--;
      }
      if(result != null){
        ThreadInfo threadInfo = result.getInfo();
        if(threadInfo != null){
          List<ThreadDetail> threadList = threadInfo.getThreadList();
          // Page 1 replaces the list, even when it is empty, and any later page is appended.
          if(page == 1){
            mAdapter.clear();
          }
          if(threadList != null && threadList.size() > 0){
            Logger.d("leo", "threadListSize:"+threadList.size());
            mAdapter.addAll(threadList);
            mAdapter.notifyDataSetChanged();
          }
        }else{
          // The result came back but carried no info, so the server's message is shown and the
          // current rows are kept.
          LibToast.show(result.getMessage());
        }
      }else{
        Utils.showError();
      }
    }
    
  }
  
  /**
   * ArrayAdapter is given resource 0 because getView inflates the row layout itself. Each inflated
   * row keeps its ViewHolder in its tag, so recycled rows skip the findViewById lookups.
   */
  class ListViewAdapter extends ArrayAdapter<ThreadDetail>{

    public ListViewAdapter(Context context) {
      super(context, 0);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      ViewHolder vh;
      if(convertView == null){
        convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_lv_discover, parent, false);
        vh = new ViewHolder();
        vh.ivMain = (ImageView) convertView.findViewById(R.id.iv_main_item_lv_discover);
        vh.ivHead = (ImageView) convertView.findViewById(R.id.iv_head_item_lv_discover);
        vh.tvName = (TextView) convertView.findViewById(R.id.tv_name_item_lv_discover);
        vh.tvAddr = (TextView) convertView.findViewById(R.id.tv_addr_item_lv_discover);
        vh.ivShare = (ImageView) convertView.findViewById(R.id.iv_share_item_lv_discover);
        vh.ivLike = (ImageView) convertView.findViewById(R.id.iv_like_item_lv_discover);
        vh.tvLikeCount = (TextView) convertView.findViewById(R.id.tv_like_count_item_lv_discover);
        vh.tvCreateTime = (TextView) convertView.findViewById(R.id.tv_thread_create_time_item_lv_discover);
        vh.tvWeather = (TextView) convertView.findViewById(R.id.tv_weather_item_lv_discover);
        vh.tvAbstract = (TextView) convertView.findViewById(R.id.tv_abstract_item_lv_discover);
        convertView.setTag(vh);
      }else{
        vh = (ViewHolder) convertView.getTag();
      }
      final ThreadDetail item = getItem(position);
      if(item != null){
        // The main image height is scaled to the screen width, keeping the image's aspect ratio.
        // For example, a 1080 px screen and a 540 by 300 image give 1080 / 540 = 2.0, times 300,
        // so 600 px. Both strings must parse as numbers.
        if(!TextUtils.isEmpty(item.getImagewidth()) && !TextUtils.isEmpty(item.getImageheight())){
          int widthPx = MyApplication.getDisplayMetrics().widthPixels;
          int heightPx = (int) ((widthPx / Float.valueOf(item.getImagewidth()))*Float.valueOf(item.getImageheight()));
          vh.ivMain.getLayoutParams().height = heightPx;
        }
        ImageLoader.getInstance().displayImage(item.getImage(), vh.ivMain);
        ImageLoader.getInstance().displayImage(item.getUserphoto(), vh.ivHead);
        setText(item.getNickname(), vh.tvName);
        if(!TextUtils.isEmpty(item.getLocation())){
          Drawable icLoc = getResources().getDrawable(R.drawable.ic_real_state_loc);
          // The bounds are set by hand because setCompoundDrawables draws with the drawable's own
          // bounds (8 by 11 dp here). The else branch clears both text and icon, since rows are
          // recycled.
          icLoc.setBounds(0, 0, Utils.dip2px(getContext(), 8), Utils.dip2px(getContext(), 11));
          setText(item.getLocation(), vh.tvAddr);
          vh.tvAddr.setCompoundDrawables(icLoc, null, null, null);
        }else{
          vh.tvAddr.setText("");
          vh.tvAddr.setCompoundDrawables(null, null, null, null);
        }
        setText(Utils.getShortTime(item.getCreatetime()+":00"), vh.tvCreateTime);
        setText(item.getWeather()+" "+item.getDegree(), vh.tvWeather);
        setText(item.getThreadAbstract(), vh.tvAbstract);
        
        // A new listener is set on every bind, so it captures this row's item and not the one a
        // recycled view last showed.
        vh.ivShare.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
              OnekeyShare oks = new OnekeyShare();  
              //关闭sso授权  
              oks.disableSSOWhenAuthorize();   
              // title标题，微信、QQ和QQ空间等平台使用  
              oks.setTitle(getString(R.string.app_name));  
              // titleUrl QQ和QQ空间跳转链接  
              oks.setTitleUrl(item.getWeblink());  
              // text是分享文本，所有平台都需要这个字段  
              oks.setText(item.getThreadAbstract());  
              oks.setImageUrl(item.getImage());
              // url在微信、微博，Facebook等平台中使用  
              oks.setUrl(item.getWeblink());  
              // site是分享此内容的网站名称，仅在QQ空间使用  
              oks.setSite(getString(R.string.app_name));  
              // The callback runs once the user has picked a platform and adjusts the params only
              // for Sina Weibo and WeChat Moments. Every other platform keeps the values set
              // above.
              oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {  
                  @Override  
                  public void onShare(Platform platform, ShareParams paramsToShare) {  
                      // 这里判断，若分享的平台是新浪微博  
                      if("SinaWeibo".equals(platform.getName())) {  
                          paramsToShare.setText(getString(R.string.app_name)+ item.getWeblink());
                          paramsToShare.setUrl(null);  
                      }  
                      // 微信朋友圈使用应用名作为标题
                      if ("WechatMoments".equals(platform.getName())) {  
                        paramsToShare.setTitle(getString(R.string.app_name));  
                      }  
                  }  
              });
              // 启动分享GUI  
              oks.show(getContext());  
          }
        });
        /*
          0：未赞，1：已赞
         */
        if("0".equals(item.getIszan())){
          vh.ivLike.setImageResource(R.drawable.ic_like);
          vh.tvLikeCount.setTextColor(getResources().getColor(R.color.grey));
          // When no user is cached or the uuid is empty, the tap opens LoginActivity. Otherwise it
          // starts a like for this row's position and thread.
          vh.ivLike.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
              User user = CacheCenter.getCurrentUser();
              if(user != null){
                String uuid = CacheCenter.getCurrentUser().getUuid();
                if(!TextUtils.isEmpty(uuid)){
                  new ThreadLikeTask(position, item.getTid(), uuid).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
                }else{
                  startActivity(new Intent(getContext(), LoginActivity.class));
                }
              }else{
                startActivity(new Intent(getContext(), LoginActivity.class));
              }
            }
          });
        }
        if("1".equals(item.getIszan())){
          vh.ivLike.setImageResource(R.drawable.ic_liked);
          vh.tvLikeCount.setTextColor(getResources().getColor(R.color.blue));
          // Clearing the listener stops a liked row from sending a second like. It also drops any
          // handler a recycled view kept from an unliked row.
          vh.ivLike.setOnClickListener(null);
        }
        
        String likeCount = item.getZancount();
        // The count is shown only when it is above zero, so "0" and an empty value both show
        // blank. A non-numeric count would make Integer.valueOf throw.
        if(!TextUtils.isEmpty(likeCount) && Integer.valueOf(likeCount)>0){
          vh.tvLikeCount.setText(likeCount);
        }else{
          vh.tvLikeCount.setText("");
        }
      }
      return convertView;
    }
    
    /**
     * Null or empty text becomes "", so a recycled row never keeps the previous row's text.
     */
    private void setText(final String text, final TextView textView){
      if(!TextUtils.isEmpty(text)){
        textView.setText(text);
      }else{
        textView.setText("");
      }
    }
    
    /**
     * Holds one row's views, looked up once when the row is inflated.
     */
    class ViewHolder{
      ImageView ivMain;
      ImageView ivHead;
      TextView tvName;
      ImageView ivLike;
      TextView tvLikeCount;
      ImageView ivShare;
      TextView tvAddr;
      TextView tvCreateTime;
      TextView tvWeather;
      TextView tvAbstract;
    }
    
  }
  
  /**
   * Sends a like for one thread as the given user, with no progress dialog. On success it updates
   * the row in place instead of reloading the list.
   */
  class ThreadLikeTask extends AsyncTask<Void, Void, XTResult<Void>>{
    private int threadId;
    private String uuid;
    private ThreadInfo.ThreadDetail item;
    public ThreadLikeTask(int position, int threadId, String uuid){
      // The row is taken now, so a refresh or delete before the reply cannot move the like to
      // another row.
      this.item = mAdapter.getItem(position);
      this.uuid = uuid;
      this.threadId = threadId;
    }
    @Override
    protected XTResult<Void> doInBackground(Void... params) {
      return DiscoverServiceCenter.threadLike(uuid, String.valueOf(threadId));
    }
    @Override
    protected void onPostExecute(XTResult<Void> result) {
      super.onPostExecute(result);
      if(result != null){
        if(result.isResultOk()){
          // On success the row is updated in memory, with the count raised by one and marked as
          // liked, instead of reloading the page. That redraw then shows the liked icon with no
          // listener.
          // An empty count, which the row shows as none, counts as 0.
          item.setZancount(String.valueOf((TextUtils.isEmpty(item.getZancount()) ? 0 : Integer.valueOf(item.getZancount()))+1));
          item.setIszan("1");
          mAdapter.notifyDataSetChanged();
        }
        // The server's message is shown whether or not it accepted the like. A null result shows
        // the generic error and leaves the row unchanged.
        LibToast.show(result.getMessage());
      }else{
        Utils.showError();
      }
    }
    
  }
  
}
