package com.easemob.chat.callbacks;

import com.easemob.chat.domain.EMUserBase;
import com.easemob.exceptions.EaseMobException;

/**
 * 创建用户的回调
 */
public interface CreateAccountCallBack {
    /**
     * 创建成功
     * @param userbase 创建的用户
     */
	public void onSuccess(EMUserBase userbase);

	/**
	 * 执行失败
	 * @param e
	 */
	public void onFailure(EaseMobException e);

    /**
     * 执行过程中返回的提示信息
     * @param progressString
     */
	public void onProgress(String progressString);

}
