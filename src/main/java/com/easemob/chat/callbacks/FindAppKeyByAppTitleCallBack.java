package com.easemob.chat.callbacks;

import com.easemob.exceptions.EaseMobException;

/**
 * 构造用户发现应用后的回调对象，成功后返回应用的key
 *
 */
public interface FindAppKeyByAppTitleCallBack {
	/**
	 * 执行成功，获取APPKEY
	 * @param appkey
	 */
	public void onSuccess(String appkey);
	/**
	 * 执行失败
	 * @param e
	 */
	public void onFailure(EaseMobException e);
}
