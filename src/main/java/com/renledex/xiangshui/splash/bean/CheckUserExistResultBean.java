/*
 * Response body whose data part carries one flag telling whether an account exists.
 */
package com.renledex.xiangshui.splash.bean;

import com.renledex.xiangshui.common.bean.ResultCommon;

/**
 * 账号是否已注册的返回
 */
public class CheckUserExistResultBean extends ResultCommon {
	private DataBean data;

	public DataBean getData() {
		return data;
	}

	public static class DataBean implements java.io.Serializable {
		/**
		 * False when never set.
		 */
		private boolean exist;

		public boolean isExist() {
			return exist;
		}
	}
}
