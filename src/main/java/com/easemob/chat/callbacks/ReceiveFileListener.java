package com.easemob.chat.callbacks;

import com.easemob.exceptions.EaseMobException;

/**
 * 接收附件时的回调，会有下载进度的回调
 *
 */
public interface ReceiveFileListener {
	/**
	 * 拉取进度
	 * @param progress
	 */
	public void onProgress(int progress);
	/**
	 * 拉取成功
	 * @param localPath 文件的位置
	 */
	public void onSuccess(String localPath);
	/**
	 * 拉取失败
	 * @param e
	 */
	public void onFailure(EaseMobException e);

}
