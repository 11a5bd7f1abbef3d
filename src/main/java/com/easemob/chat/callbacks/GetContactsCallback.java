package com.easemob.chat.callbacks;

import com.easemob.chat.domain.EMUserBase;
import com.easemob.exceptions.EaseMobException;

import java.util.List;

/**
 * 拉取朋友列表时的回调
 *
 */
public interface GetContactsCallback {
    /**
     * 执行成功的回调
     * @param contacts
     */
	public void onSuccess(List<EMUserBase> contacts);

	/**
	 * 执行失败的回调
	 * @param e
	 */
	public void onFailure(EaseMobException e);

}
