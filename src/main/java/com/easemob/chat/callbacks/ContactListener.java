package com.easemob.chat.callbacks;

/**
 * 朋友列表存在改动时，会以此接口的形式返回
 */
public interface ContactListener {
	
	/**
	 * 朋友的信息被修改时的回调
	 * @param contactId
	 */
	public void onContactUpdated(String[] contactId);
	
	/**
	 * 添加朋友时回调
	 * @param contactId
	 */
	public void onContactAdded(String[] contactId);

	/**
	 * 朋友被删除时回调
	 * @param contactId
	 */
	public void onContactDeleted(String[] contactId);

}
