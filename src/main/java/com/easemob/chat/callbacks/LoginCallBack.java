package com.easemob.chat.callbacks;

import com.easemob.exceptions.EaseMobException;

/**
 * 用户登录的回调，登录执行的报告
 *
 */
public interface LoginCallBack {
    /**
     * 执行成功，参数为登录返回的数据
     * @param datum
     */
	public void onSuccess(Object datum);
	/**
	 * 执行失败,返回具体的错误信息
	 *
	 * @param e
	 */
	public void onFailure(EaseMobException e);
	/**
	 * 执行过程中返回的提示信息
	 * @param tips
	 */
	public void onProgress(String tips);
}
