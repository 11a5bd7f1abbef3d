package com.easemob.chat.callbacks;

import com.easemob.exceptions.EaseMobException;

/**
 * 基本执行状态的回调描述
 *
 */
public interface GenericCallBack {
    /**
     * 执行成功
     */
	public void onSuccess();

	/**
	 * 失败，返回错误的描述
	 * @param e
	 */
	public void onFailure(EaseMobException e);

}
