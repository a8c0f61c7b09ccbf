/*
 * Response body for login and registration. Its data holds a user part and a system part, which
 * the register flow reads to fill global state and preferences.
 */
package com.renledex.xiangshui.splash.bean;

import com.google.gson.annotations.SerializedName;
import com.renledex.xiangshui.common.bean.ResultCommon;

import java.io.Serializable;

/**
 * 登录/注册的返回：用户信息、系统信息和服务器信息
 */
public class LoginResultBean extends ResultCommon {
	private DataBean data;

	public DataBean getData() {
		return data;
	}

	public static class DataBean implements Serializable {
		/**
		 * A null user makes the register flow treat the whole answer as a failure.
		 */
		private UserInfo user;
		private SystemInfo system;

		public UserInfo getUser() {
			return user;
		}

		public SystemInfo getSystem() {
			return system;
		}
	}

	public static class UserInfo implements Serializable {
		private int userId;
		private String email;
		private String nickname;
		private String birthday;
		private String mobile;
		private String avatar;
		private int gender;
		private int height;
		private int weight;

		public int getUserId() {
			return userId;
		}

		public String getEmail() {
			return email;
		}

		public String getNickname() {
			return nickname;
		}

		public String getBirthday() {
			return birthday;
		}

		public String getMobile() {
			return mobile;
		}

		public String getAvatar() {
			return avatar;
		}

		public int getGender() {
			return gender;
		}

		public int getHeight() {
			return height;
		}

		public int getWeight() {
			return weight;
		}
	}

	/**
	 * Its four strings go to SleepUtil.SetGlobalInfos in the order sleepSystem, chunyu, smplan,
	 * xmly, and the whole object is also stored as JSON under "system".
	 */
	public static class SystemInfo implements Serializable {
		private String sleepSystem;
		/**
		 * The JSON key contains a dot, which a Java field name cannot, so the annotation maps it
		 * to this field.
		 */
		@SerializedName("chunyu3.0")
		private String chunyu;
		private String smplan;
		private String xmly;

		public String getSleepSystem() {
			return sleepSystem;
		}

		public String getChunyu() {
			return chunyu;
		}

		public String getSmplan() {
			return smplan;
		}

		public String getXmly() {
			return xmly;
		}
	}

	public static class ServerInfo implements Serializable {
		private String api;

		public String getApi() {
			return api;
		}
	}
}
