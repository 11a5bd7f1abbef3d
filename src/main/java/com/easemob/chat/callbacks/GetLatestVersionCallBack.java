package com.easemob.chat.callbacks;

import com.easemob.chat.domain.VersionInfo;
import com.easemob.exceptions.EaseMobException;

/**
 * 获取最新版本信息的回调描述
 *
 */
public interface GetLatestVersionCallBack {
    /**
     * 执行成功后的回调
     * @param version
     */
	public void onSuccess(VersionInfo version);

    /**
     * 执行失败
     * @param e
     */
	public void onFailure(EaseMobException e);
}
