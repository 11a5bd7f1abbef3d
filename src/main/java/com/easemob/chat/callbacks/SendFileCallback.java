package com.easemob.chat.callbacks;

import com.easemob.exceptions.EaseMobException;

/**
 * 发送附件的回调
 *
 */
public interface SendFileCallback {
	/**
	 * 执行成功
	 */
	public void onSuccess();
	/**
	 * 显示发送附件的进度
	 * @param progress
	 */
	public void onProgess(int progress);
	/**
	 * 执行失败
	 * @param e
	 */
	public void onFailure(EaseMobException e);
}
