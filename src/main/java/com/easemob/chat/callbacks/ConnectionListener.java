package com.easemob.chat.callbacks;

/**
 * 链接通知的回调接口
 */
public interface ConnectionListener {
	
	/** 已连接时返回此通知 */
	public void onConnected();
	/** 断开连接时收到此通知<br>
	 * @param errorString 返回具体错误信息
	 */
	public void onDisConnected(String errorString);
	/** 正在与服务器重新链接时地回调 */
	public void onReConnecting();
	/** 链接到服务器进行登录时的回调，此时尚未登录成功 <br>
	* @param tips 返回具体提示信息
	*/
	public void onConnecting(String tips);
	/** 与服务器重新连接成功后地回调 */
	public void onReConnected();

}
