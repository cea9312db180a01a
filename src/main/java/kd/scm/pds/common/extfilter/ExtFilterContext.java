/*
 * A mutable holder passed to extended-filter plugins. The caller fills the parameters, view,
 * scheme number, project, basedata type and scheme field. Plugins build the filter, description
 * and order on it and may clear the success flag. Every field is plain get and set, except that
 * the order never becomes null.
 */
package kd.scm.pds.common.extfilter;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

/**
 * 扩展过滤上下文：参数、视图、过滤条件与描述、排序、方案编码、项目、基础资料类型、方案字段，以及插件可置否的成功标识
 */
public class ExtFilterContext {

	private Map<String, Object> paramMap;

	private IFormView view;

	private QFilter qfilter;

	/**
	 * The description is a StringBuilder so plugins can append to it in place.
	 */
	private StringBuilder description;

	/**
	 * It starts empty and setOrderBy turns null into an empty string, so getOrderBy never returns
	 * null.
	 */
	private String orderBy = "";

	private String number;

	private DynamicObject projectObj;

	private String baseDataType;

	private String schemeField;

	/**
	 * The flag starts true, so a run in which no plugin touches it counts as successful.
	 */
	private boolean succed = true;

	public Map<String, Object> getParamMap() {
		return paramMap;
	}

	public void setParamMap(Map<String, Object> paramMap) {
		this.paramMap = paramMap;
	}

	public IFormView getView() {
		return view;
	}

	public void setView(IFormView view) {
		this.view = view;
	}

	public QFilter getQfilter() {
		return qfilter;
	}

	public void setQfilter(QFilter qfilter) {
		this.qfilter = qfilter;
	}

	public StringBuilder getDescription() {
		return description;
	}

	public void setDescription(StringBuilder description) {
		this.description = description;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy == null ? "" : orderBy;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public DynamicObject getProjectObj() {
		return projectObj;
	}

	public void setProjectObj(DynamicObject projectObj) {
		this.projectObj = projectObj;
	}

	public String getBaseDataType() {
		return baseDataType;
	}

	public void setBaseDataType(String baseDataType) {
		this.baseDataType = baseDataType;
	}

	public String getSchemeField() {
		return schemeField;
	}

	public void setSchemeField(String schemeField) {
		this.schemeField = schemeField;
	}

	public boolean isSucced() {
		return succed;
	}

	public void setSucced(boolean succed) {
		this.succed = succed;
	}
}
