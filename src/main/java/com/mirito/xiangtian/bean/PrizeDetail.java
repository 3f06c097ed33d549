/*
 * Holds the details of a gift-ticket prize: title and description, exchange rules, activity and
 * usage windows, quantity limits, the occupied count and image data. Images are nested as
 * PrizeImage entries, each with an id and a Url pair of small and large addresses. The class only
 * carries values: none of the limits or date windows are checked or enforced here.
 */
package com.mirito.xiangtian.bean;

import java.util.List;

/**
 * 赠票详情实体类
 * 
 */
public class PrizeDetail {

    /** 标题 */
    private String          title;

    /** 简介 */
    private String          description;

    /** 兑换类型,1代表积分兑换 2代表攻略兑换 3代表体验券 */
    int                     exchange_type;

    /** 兑换所需积分,对exchange_type为1时有效 */
    int                     exchange_score;

    /** 兑换所需上传攻略,对exchange_type为2时有效 */
    String                  exchange_instruction;

    /** 活动开始日期 */
    String                  activity_start_at;

    /** 活动结束日期 */
    String                  activity_end_at;

    /** 使用开始日期 */
    String                  used_start_at;

    /** 使用结束时间 */
    String                  used_end_at;

    /** 总共数量，若为-1，则不限制 */
    int                     prize_total;

    /** 每个用户限制总数量 */
    int                     num_per_user;

    /** 每个用户每天限制数量 */
    int                     num_per_day;

    /** 已占据的数量，等于订单数+领取未付款数 */
    int                     has_selected_count;

    /** 详情图地址 */
    String                  icon_pic_url;

    /** 详情图集 */
    List<PrizeImage> prize_images;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The fields from exchange_type on have no access modifier, so classes in this package can
     * read and write them directly without these accessors. This getter returns the raw code, and
     * values other than 1, 2 or 3 pass through unchanged.
     */
    public int getExchange_type() {
        return exchange_type;
    }

    public void setExchange_type(int exchange_type) {
        this.exchange_type = exchange_type;
    }

    /**
     * Returns the stored score even when exchange_type is not 1; callers must check the type
     * first.
     */
    public int getExchange_score() {
        return exchange_score;
    }

    public void setExchange_score(int exchange_score) {
        this.exchange_score = exchange_score;
    }

    public String getExchange_instruction() {
        return exchange_instruction;
    }

    public void setExchange_instruction(String exchange_instruction) {
        this.exchange_instruction = exchange_instruction;
    }

    public String getActivity_start_at() {
        return activity_start_at;
    }

    public void setActivity_start_at(String activity_start_at) {
        this.activity_start_at = activity_start_at;
    }

    public String getActivity_end_at() {
        return activity_end_at;
    }

    public void setActivity_end_at(String activity_end_at) {
        this.activity_end_at = activity_end_at;
    }

    public String getUsed_start_at() {
        return used_start_at;
    }

    public void setUsed_start_at(String used_start_at) {
        this.used_start_at = used_start_at;
    }

    public String getUsed_end_at() {
        return used_end_at;
    }

    public void setUsed_end_at(String used_end_at) {
        this.used_end_at = used_end_at;
    }

    /**
     * May return -1, meaning no total limit, so any count arithmetic on it must handle -1
     * separately.
     */
    public int getPrize_total() {
        return prize_total;
    }

    public void setPrize_total(int prize_total) {
        this.prize_total = prize_total;
    }

    public int getNum_per_user() {
        return num_per_user;
    }

    public void setNum_per_user(int num_per_user) {
        this.num_per_user = num_per_user;
    }

    public int getNum_per_day() {
        return num_per_day;
    }

    public void setNum_per_day(int num_per_day) {
        this.num_per_day = num_per_day;
    }

    /**
     * Nothing here compares this count with prize_total or with the per-user and per-day limits.
     */
    public int getHas_selected_count() {
        return has_selected_count;
    }

    public void setHas_selected_count(int has_selected_count) {
        this.has_selected_count = has_selected_count;
    }

    public String getIcon_pic_url() {
        return icon_pic_url;
    }

    public void setIcon_pic_url(String icon_pic_url) {
        this.icon_pic_url = icon_pic_url;
    }

    /**
     * Returns the stored list itself, not a copy; it is null until set.
     */
    public List<PrizeImage> getPrize_images() {
        return prize_images;
    }

    public void setPrize_images(List<PrizeImage> prize_images) {
        this.prize_images = prize_images;
    }

    /**
     * Non-static inner class, so each instance is tied to an enclosing PrizeDetail and, in Java
     * code, is created as detail.new PrizeImage().
     */
    public class PrizeImage {

        int id;

        Url urls;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public Url getUrls() {
            return urls;
        }

        public void setUrls(Url urls) {
            this.urls = urls;
        }

        /**
         * Also non-static, so a Url needs an enclosing PrizeImage instance; it holds the two size
         * variants of one image address.
         */
        public class Url {

            /**
             * Both addresses are plain strings, and either one stays null if only the other is
             * set.
             */
            String small;

            String large;

            public String getSmall() {
                return small;
            }

            public void setSmall(String small) {
                this.small = small;
            }

            public String getLarge() {
                return large;
            }

            public void setLarge(String large) {
                this.large = large;
            }

        }
    }
}
