package com.easemob.chat.callbacks;

import com.easemob.chat.domain.EMUserBase;
import com.easemob.exceptions.EaseMobException;

/**
 * 获取单个用户的信息的回调
 *
 */
public interface GetContactCallback {
    /**
     * 执行成功后的回调
     * @param userbase
     */
	public void onSuccess(EMUserBase userbase);

	/**
	 * 执行失败后的回调
	 * @param e
	 */
	public void onFailure(EaseMobException e);
}
