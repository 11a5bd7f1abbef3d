package com.easemob.chat.callbacks;

import com.easemob.chat.domain.RESTDepartment;
import com.easemob.exceptions.EaseMobException;

import java.util.List;

/**
 * 获取部门信息的回调
 *
 */
public interface GetDepartmentsCallback {
	/**
	 * 执行成功
	 * @param departments
	 */
	public void onSuccess(List<RESTDepartment> departments);
	/**
	 * 执行失败
	 * @param e
	 */
	public void onFailure(EaseMobException e);

}
