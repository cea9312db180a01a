/*
 * Bill status codes, where AUDIT's code C is the value that scheme filters compare the status
 * field against.
 */
package kd.scm.common.enums;

/**
 * 单据状态
 */
public enum BillStatusEnum {

	/**
	 * 已审核
	 */
	AUDIT("C");

	private final String val;

	BillStatusEnum(String val) {
		this.val = val;
	}

	public String getVal() {
		return val;
	}
}
