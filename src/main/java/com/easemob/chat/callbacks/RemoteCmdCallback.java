/*
 * Callbacks report success or failure per username, or a general error reason.
 */
package com.easemob.chat.callbacks;

/**
 * 发送透传消息的回调
 */
public interface RemoteCmdCallback {
	public void onSuccess(String username);

	public void onFailure(String username);

	public void onError(String reason);
}
