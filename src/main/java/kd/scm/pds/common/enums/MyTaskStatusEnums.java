/*
 * Task status codes, A for not started and B for granted, read through getValue.
 */
package kd.scm.pds.common.enums;

/**
 * 我的任务状态
 */
public enum MyTaskStatusEnums {

	/**
	 * 未开始
	 */
	NOTSTARTED("A"),

	/**
	 * 已授权
	 */
	GRANTED("B");

	private final String value;

	MyTaskStatusEnums(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
