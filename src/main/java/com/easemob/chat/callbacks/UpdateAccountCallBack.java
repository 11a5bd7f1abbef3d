package com.easemob.chat.callbacks;

import com.easemob.chat.domain.EMUserBase;
import com.easemob.exceptions.EaseMobException;

/**
 * 更新用户信息的回调
 *
 */
public interface UpdateAccountCallBack {
    /**
     * 执行成功
     * @param userbase
     */
	public void onSuccess(EMUserBase userbase);

	/**
	 * 执行失败时的回调
	 * @param e
	 */
	public void onFailure(EaseMobException e);
}
