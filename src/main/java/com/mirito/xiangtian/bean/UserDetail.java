/*
 * User profile record, serializable with a fixed version id. Login source and sex are stored as
 * raw string codes, and two formatter methods turn those codes into Chinese display labels. Every
 * other member is a plain getter or setter.
 */
package com.mirito.xiangtian.bean;

import android.text.TextUtils;

import java.io.Serializable;

public class UserDetail implements Serializable{

    /**
     * Keeping this id fixed lets serialized instances still load after compatible field changes;
     * changing it makes earlier serialized forms unreadable.
     */
    private static final long serialVersionUID = -4358996035923842947L;

    private String phone;
    private String loginSource;  //登陆渠道
    private String nickname;
    private String icity;//用户唯一标识
    private String sex;
    private String imageurl;
    private String score;//用户分数
    private String user_code; // 用户邀请码
    private String parent_user_code; // 邀请用户的用户邀请码

	public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getLoginSource() {
        return loginSource;
    }
    
    /**
     * Null or empty gives the same label as code 0. Codes "0", "1" and "2" each map to their own
     * label, and any other integer such as "3" gives "". Text that is not a number, such as "abc",
     * throws NumberFormatException from Integer.valueOf, because only emptiness is checked first.
     */
    public String getFormattedLoginSource() {
    	String source = "";
    	if (!TextUtils.isEmpty(loginSource)) {
    		switch (Integer.valueOf(loginSource)) {
			case 0:
				source = "手机";
				break;
			case 1:
				source = "微信";
				break;
			case 2:
				source = "微博";
				break;
			default:
				break;
			}
    	} else {
    		source = "手机";
    	}
    	return source;
    }

    public void setLoginSource(String loginSource) {
        this.loginSource = loginSource;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getIcity() {
        return icity;
    }

    public void setIcity(String icity) {
        this.icity = icity;
    }

    public String getSex() {
        return sex;
    }
    
    /**
     * Only the exact strings "0" and "1" get a label. Null, "", or any other value such as "2"
     * returns "". Comparing on the constant side keeps a null sex from throwing.
     */
    public String getFormattedSex() {
    	if ("0".equals(sex)) {
    		return "男";
    	} else if ("1".equals(sex)) {
    		return "女";
    	} else {
    		return "";
    	}
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getImageurl() {
        return imageurl;
    }

    public void setImageurl(String imageurl) {
        this.imageurl = imageurl;
    }

    public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public String getUser_code() {
		return user_code;
	}

	public void setUser_code(String user_code) {
		this.user_code = user_code;
	}

	public String getParent_user_code() {
		return parent_user_code;
	}

	public void setParent_user_code(String parent_user_code) {
		this.parent_user_code = parent_user_code;
	}
	
}
