/*
 * Shows one prize from the points store and lets the user redeem it. The prize summary arrives as
 * an intent extra, and its id drives a background fetch of the full detail. The content pane
 * becomes visible only after that fetch succeeds and inflateView has filled it. The loaded detail
 * and its image list are kept in fields. The redeem button uses the detail to check the cached
 * user's score against the price, and image taps use the list to open a gallery of the large
 * versions. Redeeming runs a second background task behind a progress dialog and reports the
 * server's message in an alert.
 */
package com.mirito.xiangtian.ui.member.point;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mirito.xiangtian.R;
import com.mirito.xiangtian.bean.PrizeAbstract;
import com.mirito.xiangtian.bean.PrizeDetail;
import com.mirito.xiangtian.bean.PrizeDetail.PrizeImage;
import com.mirito.xiangtian.bean.UserDetail;
import com.mirito.xiangtian.bean.XTResult;
import com.mirito.xiangtian.cache.CacheCenter;
import com.mirito.xiangtian.service.PointServiceCenter;
import com.mirito.xiangtian.service.ServiceCenter;
import com.mirito.xiangtian.ui.base.BaseActivity;
import com.mirito.xiangtian.util.Utils;
import com.mirito.xiangtian.view.LibToast;
import com.mirito.xiangtian.view.NoScrollGridView;
import com.mirito.xiangtian.view.ProcessDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class PrizeDetailActivity extends BaseActivity {

    /**
     * Values of the detail's exchange type: 1 is a straight points exchange and 2 is a points
     * draw. inflateView picks the label, colour and button text from them.
     */
    private static final int TYPE_CONVERT = 1;
    private static final int TYPE_LOTTERY = 2;

    private ScrollView mViewContainer;
    private ImageView mIvImage;
    private NoScrollGridView mGvImages;
    private ImagesAdapter mAdapter;
    private TextView mTvTitle;
    private TextView mTvDescription;
    private TextView mTvInstruction;
    private TextView mTvScore;
    private TextView mTvType;
    private TextView mTvRemain;
    private TextView mTvArrange;
    private TextView mTvDate;
    private Button mBtnExchange;

    /**
     * Passed in by the caller under "prize_abstract". It supplies the id for both the detail
     * request and the exchange request.
     */
    private PrizeAbstract mPrizeAbstract;
    /**
     * Stays null until PrizeTask succeeds, and the redeem button ignores taps while it is null.
     */
    private PrizeDetail mPrizeDetail;
    /**
     * Set only when the detail carries an image list; goToShowPictures reads it.
     */
    private List<PrizeImage> mImageList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prize_detail);
        setTitle("奖品详情");
        initData();
        initView();
        // Without a summary nothing is fetched and the content pane stays hidden.
        if (mPrizeAbstract != null) {
            new PrizeTask(mPrizeAbstract.getId()).execute();
        }
    }

    private void initData() {
        mPrizeAbstract = (PrizeAbstract) getIntent().getSerializableExtra("prize_abstract");
    }

    private void initView() {
        mViewContainer = (ScrollView) findViewById(R.id.prize_container);
        // Kept hidden until inflateView has filled it, so no half-empty layout is shown while
        // loading.
        mViewContainer.setVisibility(View.GONE);
        mIvImage = (ImageView) findViewById(R.id.prize_image_one);
        mIvImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The standalone image is shown only when the list has exactly one entry, so it is
                // index 0.
                goToShowPictures(0);
            }
        });
        mGvImages = (NoScrollGridView) findViewById(R.id.prize_image_plural);
        mAdapter = new ImagesAdapter(this);
        mGvImages.setAdapter(mAdapter);
        mGvImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                goToShowPictures(position);
            }
        });
        mTvTitle = (TextView) findViewById(R.id.prize_title);
        mTvDescription = (TextView) findViewById(R.id.prize_description);
        mTvInstruction = (TextView) findViewById(R.id.prize_instruction);
        mTvScore = (TextView) findViewById(R.id.prize_score);
        mTvType = (TextView) findViewById(R.id.prize_type);
        mBtnExchange = (Button) findViewById(R.id.prize_btn_exchange);
        mBtnExchange.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mPrizeDetail != null) {

                    int scoreNeed = mPrizeDetail.getExchange_score();

                    // The score is cached as a string, and a missing or unparsable value leaves
                    // myScore at 0. Example: a cached "120" against a price of 100 passes; against
                    // a price of 150 it shows the shortage toast with 120.
                    int myScore = 0;
                    UserDetail userDetail = CacheCenter.getCurrentUserDetail();
                    if (userDetail != null) {
                        String score = userDetail.getScore();
                        if (!TextUtils.isEmpty(score)) {
                            try {
                                myScore = Integer.valueOf(score);
                            } catch (Exception e) {
                            }
                        }
                    }

                    if (myScore >= scoreNeed) {
                        // Only the exchange type (1) sends a request here, always for a quantity
                        // of one.
                        if (TYPE_CONVERT == mPrizeDetail.getExchange_type()) {
                            new ExchangePrizeTask(String.valueOf(mPrizeAbstract.getId()), "1").execute();
                        }
                    } else {
                        LibToast.show(String.format("积分余额不足,您只有%s积分", myScore));
                    }
                }
            }

        });

        mTvRemain = (TextView) findViewById(R.id.prize_remmain);
        mTvArrange = (TextView) findViewById(R.id.prize_arrange);
        mTvDate = (TextView) findViewById(R.id.prize_date);
    }

    /**
     * Fills every view from a loaded detail and then reveals the content pane. It is called from
     * PrizeTask on success.
     */
    private void inflateView(PrizeDetail prize) {
        List<PrizeImage> imgList = prize.getPrize_images();
        if (imgList != null) {

            this.mImageList = imgList;

            // Exactly one image goes into the standalone view. Any other count, including an empty
            // list, hides it and fills the grid instead. A null list hides the standalone view and
            // leaves mImageList null.
            if (1 == imgList.size()) {
                ImageLoader.getInstance().displayImage(
                        ServiceCenter.getServerResource(imgList.get(0).getUrls().getSmall()), mIvImage);
            } else {
                mIvImage.setVisibility(View.GONE);
                // addAll appends to whatever the adapter already holds.
                mAdapter.addAll(imgList);
                mAdapter.notifyDataSetChanged();
            }
        } else {
            mIvImage.setVisibility(View.GONE);
        }
        mTvTitle.setText(prize.getTitle());
        mTvDescription.setText(prize.getDescription());
        mTvInstruction.setText(prize.getExchange_instruction());
        mTvScore.setText(String.valueOf(prize.getExchange_score()));

        // 类型(1-兑换 2-抽奖)
        if (TYPE_CONVERT == prize.getExchange_type()) {
            mTvType.setText("积分兑换");
            mTvType.setBackgroundColor(getResources().getColor(R.color.red));
            mBtnExchange.setText("立即兑换");
        }
        if (TYPE_LOTTERY == prize.getExchange_type()) {
            mTvType.setText("积分抽奖");
            mTvType.setBackgroundColor(getResources().getColor(R.color.green));
            mBtnExchange.setText("立即抽奖");
        }

        // Remaining stock is the total minus the amount already claimed. For example, a total of
        // 50 with 12 claimed shows 38, and with a per-user limit of 2 and a per-day limit of 5 the
        // next line reads /50份,每人限2份,每日限5份.
        int prizeTotal = prize.getPrize_total();
        int prizeConsumed = prize.getHas_selected_count();
        mTvRemain.setText(String.valueOf(prizeTotal - prizeConsumed));

        mTvArrange.setText(String.format("/%s份,每人限%s份,每日限%s份", prizeTotal, prize.getNum_per_user(),
                prize.getNum_per_day()));

        // Revealed before the dates are parsed, so a parse failure still shows the prize, only
        // without the date line.
        mViewContainer.setVisibility(View.VISIBLE);

        // Both activity timestamps must match this pattern. A ParseException is only logged, and
        // mTvDate keeps its layout text.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date now = new Date();
        try {
            Date startAt = sdf.parse(prize.getActivity_start_at());
            Date endAt = sdf.parse(prize.getActivity_end_at());
            String timeHint = null;
            // The three checks are independent. An instant strictly before the start, strictly
            // between start and end, or strictly after the end picks the status word shown before
            // the date range.
            if (now.before(startAt)) {
                // 未开始
                timeHint = "未开始";
            }
            if (now.after(startAt) && now.before(endAt)) {
                // 进行中
                timeHint = "进行中";
            }
            if (now.after(endAt)) {
                // 已结束
                timeHint = "已结束";
            }
            String startAtStr = prize.getActivity_start_at().replace(".", "/");
            String endAtStr = prize.getActivity_end_at().replace(".", "/");
            mTvDate.setText(String.format("%s %s%s%s", timeHint, startAtStr, " — ", endAtStr));
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    private void goToShowPictures(int position) {
        // Builds the large-image URLs in list order so that position lines up with the tapped
        // thumbnail. The viewer receives the whole array plus the starting index under these two
        // keys.
        String[] imgUrlArr = new String[mImageList.size()];
        for (int i = 0; i < mImageList.size(); i++) {
            imgUrlArr[i] = ServiceCenter.getServerResource(mImageList.get(i).getUrls().getLarge());
        }
        Intent intent = new Intent(this, ShowPictureActivity.class);
        intent.putExtra("paper_img_list", imgUrlArr);
        intent.putExtra("picture_pisition", position);
        startActivity(intent);
    }

    /**
     * Grid adapter that shows each image's small URL, resolved through ServiceCenter. It reuses
     * recycled cells through the ViewHolder kept in the tag.
     */
    class ImagesAdapter extends ArrayAdapter<PrizeImage> {

        public ImagesAdapter(Context context) {
            // Resource id 0 is passed because getView inflates its own cell layout.
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_gv_prize_detail, parent, false);
                vh = new ViewHolder();
                vh.imageView = (ImageView) convertView.findViewById(R.id.info_image);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            PrizeImage image = getItem(position);
            String smallImageUrl = image.getUrls().getSmall();
            ImageLoader.getInstance().displayImage(ServiceCenter.getServerResource(smallImageUrl), vh.imageView);
            return convertView;
        }

        class ViewHolder {
            ImageView imageView;
        }
    }

    /**
     * Fetches the full detail off the main thread. onPostExecute runs on the main thread and does
     * one of three things: fills the screen, toasts the server's message on a failed result, or
     * shows the generic error when no result came back.
     */
    private class PrizeTask extends AsyncTask<Void, Void, XTResult<PrizeDetail>> {

        int prizeId;

        public PrizeTask(int prizeId) {
            this.prizeId = prizeId;
        }

        @Override
        protected XTResult<PrizeDetail> doInBackground(Void... params) {
            return PointServiceCenter.getPrizeDetail(prizeId);
        }

        @Override
        protected void onPostExecute(XTResult<PrizeDetail> result) {
            super.onPostExecute(result);
            if (result != null) {
                if (result.isResultOk()) {
                    mPrizeDetail = result.getInfo();
                    // A successful result without info leaves the pane hidden and the redeem
                    // button inert.
                    if (mPrizeDetail != null) {
                        inflateView(mPrizeDetail);
                    }
                } else {
                    LibToast.show(result.getMessage());
                }
            } else {
                Utils.showError();
            }
        }
    }

    /**
     * Submits one redemption for the current user behind a modal progress dialog.
     */
    class ExchangePrizeTask extends AsyncTask<Void, Void, XTResult<Void>> {

        private String prizeId;
        private String selectCount;
        private ProcessDialog dialog;

        public ExchangePrizeTask(String prizeId, String selectCount) {
            this.prizeId = prizeId;
            this.selectCount = selectCount;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProcessDialog(PrizeDetailActivity.this);
            // The dialog is created in onPreExecute so it shows before the request starts.
            // onPostExecute dismisses it on every outcome.
            dialog.show();
        }

        @Override
        protected XTResult<Void> doInBackground(Void... params) {
            return PointServiceCenter.exchangePrize(CacheCenter.getCurrentUser().getUuid(), prizeId, selectCount);
        }

        @Override
        protected void onPostExecute(XTResult<Void> result) {
            super.onPostExecute(result);
            dialog.dismiss();
            if (result != null) {
                // The server's message is shown whether or not the result is ok. The score and
                // stock on screen are not reloaded.
                createDialog(result.getMessage()).show();
            } else {
                Utils.showError();
            }
        }

    }

    /**
     * Plain message alert whose only button closes it.
     */
    private AlertDialog createDialog(String msg) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setMessage(msg).setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return builder.create();
    }

}
