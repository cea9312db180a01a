/*
 * Carries one task action through its steps. The caller sets the selected ids, the password and
 * the view. A check records verifyOk and verifyMessage, and PdsOpenControlUtils.getHandleInfo puts
 * the ids that passed into handleIds. The handling step then reports handleOk and handleMessage.
 */
package kd.scm.pds.common.mytask;

import java.util.List;

import kd.bos.form.IFormView;

/**
 * 寻源我的任务 上下文：选中的任务、待处理的任务、输入的密码、当前视图，以及校验与处理的结果
 */
public class SrcMyTaskContext {

	private List<Long> selectIds;

	/**
	 * Filled by PdsOpenControlUtils.getHandleInfo with the ids of the rows that passed the check.
	 */
	private List<Long> handleIds;

	private String encryptCode;

	private IFormView currView;

	/**
	 * Defaults to false, so a check that never sets it leaves the action unverified.
	 */
	private boolean verifyOk;

	private String verifyMessage;

	/**
	 * Defaults to true, unlike verifyOk, so handling counts as successful unless a step sets it to
	 * false.
	 */
	private boolean handleOk = true;

	private String handleMessage;

	public List<Long> getSelectIds() {
		return selectIds;
	}

	public void setSelectIds(List<Long> selectIds) {
		this.selectIds = selectIds;
	}

	public List<Long> getHandleIds() {
		return handleIds;
	}

	public void setHandleIds(List<Long> handleIds) {
		this.handleIds = handleIds;
	}

	public String getEncryptCode() {
		return encryptCode;
	}

	public void setEncryptCode(String encryptCode) {
		this.encryptCode = encryptCode;
	}

	public IFormView getCurrView() {
		return currView;
	}

	public void setCurrView(IFormView currView) {
		this.currView = currView;
	}

	public boolean isVerifyOk() {
		return verifyOk;
	}

	public void setVerifyOk(boolean verifyOk) {
		this.verifyOk = verifyOk;
	}

	public String getVerifyMessage() {
		return verifyMessage;
	}

	public void setVerifyMessage(String verifyMessage) {
		this.verifyMessage = verifyMessage;
	}

	public boolean isHandleOk() {
		return handleOk;
	}

	public void setHandleOk(boolean handleOk) {
		this.handleOk = handleOk;
	}

	public String getHandleMessage() {
		return handleMessage;
	}

	public void setHandleMessage(String handleMessage) {
		this.handleMessage = handleMessage;
	}
}
