/*
 * Adds Excel export and import of one entry grid to a bill form plugin. The export path goes
 * through export, which builds an XSSF workbook with a header row of titles and `${key}` markers,
 * cell notes and drop-down lists, then either the grid's current rows or nothing. The upload path
 * downloads the uploaded file, reads it with a DataImportSheetHandler and hands it to importData.
 * importData matches each sheet row to an existing entry row by a combined key of the unique
 * columns, or stages it as a new row. Each cell is converted through getVal. Updates go straight
 * to the model, while new rows are created in one batch at the end. Subclasses tune behaviour
 * through the empty or constant protected hooks: the entry key, required fields, unique columns,
 * notes, drop-downs, whether new rows are allowed and the per-row callbacks.
 */
package kd.scm.pds.common.edit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.impt.ExcelReader;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.MetaDataUtil;
import kd.scm.common.util.excel.ExcelDataEntity;
import kd.scm.common.util.excel.ExcelUtil;
import kd.scm.pds.common.entity.DataImportSheetHandler;
import kd.scm.pds.common.util.PdsMetadataUtil;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 单据数据导入
 *
 */
public abstract class AbstractBillImportEdit extends AbstractBillPlugIn implements UploadListener {

	/**
	 * 导入数据
	 */
	protected static final String IMPORTDATA = "importdata";

	/**
	 * 导出数据
	 */
	protected static final String EXPORT_DATA = "exportdata";

	/**
	 * 导出模板
	 */
	protected static final String EXPORT_TPL = "exporttpl";
	/**
	 * 基础资料属性映射
	 */
	protected Map<String, String> bdProMap;

	/**
	 * 辅助资料属性映射
	 */
	protected Map<String, Map<String, String>> assistantProMap;

	/**
	 * Key under which getAssistantProperties stores an assistant property's type id; getVal parses
	 * it with Long.parseLong before the lookup.
	 */
	protected static final String ASSISTANT_TYPE = "assistant_type";

	/**
	 * Key under which getAssistantProperties stores the base entity id of an assistant property;
	 * getVal uses it as the entity to query.
	 */
	protected static final String ASSISTANT_KEY = "assistant_key";

	/**
	 * Hooks the plugin to both toolbars. Only the "advcontoolbarap" toolbar also gets the
	 * item-click listener, so the export buttons react only when they sit on that toolbar, while
	 * uploads are accepted from either.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		Toolbar toolBar = this.getControl("toolbarap");
		if (null != toolBar) {
			toolBar.addUploadListener(this);
		}

		Toolbar advToolBar = this.getControl("advcontoolbarap");
		if (null != advToolBar) {
			advToolBar.addUploadListener(this);
			advToolBar.addItemClickListener(this);
		}
	}

	/**
	 * Routes the two export buttons to export(true) and export(false); every other item key falls
	 * through to the parent handling only.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);

		String itemKey = evt.getItemKey();
		switch (itemKey) {
		case EXPORT_DATA:
			exportData();
			break;
		case EXPORT_TPL:
			exportTpl();
			break;
		default:
			break;
		}
	}

	/**
	 * 导出分录数据
	 */
	protected void exportData() {
		export(true);
	}

	/**
	 * 导出Excel模板
	 */
	protected void exportTpl() {
		export(false);
	}

	/**
	 * 导出excel
	 * 
	 * @param includeData
	 *            包含数据
	 */
	protected void export(boolean includeData) {
		// Builds and downloads the workbook. The order matters: setColumn fills the column key
		// list that setExcelHeader iterates, and setCellFormat reads header cells from row 0, so
		// it must run after the header is written. An IOException anywhere in the chain becomes a
		// single failure message, not a thrown error.
		IFormView view = this.getView();
		try {
			ExcelDataEntity excelDataEntity = new ExcelDataEntity(new XSSFWorkbook());
			excelDataEntity.createSheet();

			IDataModel model = this.getModel();
			String entityKey = model.getDataEntityType().getName();

			// 文件名为实体名
			String fileName = "";
			if (includeData) {
				fileName = getExportDataTitile();
			} else {
				fileName = getExportTplTitle();
			}

			excelDataEntity.setFileName(fileName + ".xlsx");
			excelDataEntity.setEntityKey(entityKey);
			excelDataEntity.setEntryKey(this.getEntryKey());
			excelDataEntity.setAddColumnKeyToHeader(true);

			// 设置列英文名
			this.setColumn(excelDataEntity);

			// 设置表头
			this.setExcelHeader(excelDataEntity, model);

			// 设置单元格样式
			setCellFormat(excelDataEntity);

			// 设置excel列表body数据
			if (includeData) {
				this.setEexclBody(excelDataEntity);
			} else {
				this.setEexclBodyCommand(excelDataEntity);
			}

			ExcelUtil.exportExcel(view, excelDataEntity);

		} catch (IOException e) {
			view.showMessage(ResManager.loadKDString("导出失败。", "AbstractBillImportEdit_0", "scm-pds-common"));
		}

	}

	/**
	 * 设置模板导出时，body数据
	 * 
	 * @param excelDataEntity
	 * @throws IOException
	 */
	protected void setEexclBodyCommand(ExcelDataEntity excelDataEntity) throws IOException {

	}

	/**
	 * 列key
	 * 
	 * @param excelDataEntity
	 */
	protected void setColumn(ExcelDataEntity excelDataEntity) {
		// Both keys are checked because MetaDataUtil.getColumnKey needs them to list the entry's
		// columns; a null key stops the export with a business exception before any sheet content
		// is written.
		String entityKey = excelDataEntity.getEntityKey();
		if (null == entityKey) {
			throw new KDBizException(
					ResManager.loadKDString("entityKey不能为空。", "AbstractBillImportEdit_1", "scm-pds-common"));
		}

		String entryKey = excelDataEntity.getEntryKey();
		if (null == entryKey) {
			throw new KDBizException(
					ResManager.loadKDString("entryKey不能为空。", "AbstractBillImportEdit_2", "scm-pds-common"));
		}
		List<String> columnList = MetaDataUtil.getColumnKey(entityKey, entryKey);
		excelDataEntity.setColumnKeyList(columnList);
	}

	/**
	 * 设置EXCEL 头行
	 * 
	 * @param excelDataEntity
	 * @param model
	 * @throws IOException
	 */
	protected void setExcelHeader(ExcelDataEntity excelDataEntity, IDataModel model) throws IOException {

		// Builds one title per column key, in column order. Each proMap value is split on '.', and
		// the part after the first dot is used as the visible title; a missing entry falls back to
		// ".未定义", whose second part is the undefined marker. For example, a required column qty
		// whose mapped value is "x.Quantity" becomes "Quantity*${qty}" when the column key is
		// added to the header.
		List<String> columnTitleList = new ArrayList<String>();
		Map<String, String> proMap = PdsMetadataUtil.getProMap(excelDataEntity.getEntityKey(), false);
		List<Integer> mustInputIndexList = new ArrayList<Integer>();

		Map<String, String> mustInputProMap = getMustInputProMap();

		Integer titleIndex = 0;
		for (int i = 0; i < excelDataEntity.getColumnKeyList().size(); i++) {
			String column = excelDataEntity.getColumnKeyList().get(i);
			String proName = proMap.getOrDefault(excelDataEntity.getEntryKey() + "." + column,
					ResManager.loadKDString(".未定义", "AbstractBillImportEdit_3", "scm-pds-common"));

			// proMap can still yield null here when the key is present with a null value; that
			// column then gets no title and does not advance titleIndex.
			if (null == proName) {
				continue;
			}
			String[] proNames = proName.split("\\.");

			StringBuilder headTitleSb = new StringBuilder(proNames[1]);
			if (null != mustInputProMap.get(excelDataEntity.getEntryKey() + "." + column)) {
				headTitleSb.append('*');
				// The position of this title in the header list is the column index that
				// setColumnTitleColor uses.
				mustInputIndexList.add(titleIndex);
			}
			if (excelDataEntity.isAddColumnKeyToHeader()) {
				headTitleSb.append("${");
				headTitleSb.append(column);
				headTitleSb.append('}');
			}
			columnTitleList.add(headTitleSb.toString());
			titleIndex++;
		}

		excelDataEntity.setExcelHeader(columnTitleList);

		setColumnTitleColor(excelDataEntity, mustInputIndexList);
	}

	/**
	 * 设置表头列颜色
	 */
	protected void setColumnTitleColor(ExcelDataEntity excelDataEntity, List<Integer> mustInputIndexList) {
		// One shared red-on-yellow style is created and applied to header row 0 of sheet 0 at each
		// required column index, with a column width of 4000. A failing cell is only logged, so
		// the remaining columns are still styled.
		CellStyle style = getCellStyle(excelDataEntity);
		for (Integer mustInputIndex : mustInputIndexList) {
			int colIndex = mustInputIndex.intValue();
			if (colIndex >= 0) {
				try {
					excelDataEntity.setStyle(0, 0, colIndex, style, 4000);
				} catch (IOException e) {
					BizLog.log(e.getMessage());
				}
			}
		}
	}

	/**
	 * 获取单元格样式
	 * 
	 * @param excelDataEntity
	 *            ExcelDataEntity
	 */
	protected CellStyle getCellStyle(ExcelDataEntity excelDataEntity) {
		// Creates a fresh style on each call. Red font on a solid yellow fill is the marker that
		// setColumnTitleColor uses for required headers.
		CellStyle style = excelDataEntity.getWorkbook().createCellStyle();
		style.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
		style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		style.setAlignment(HorizontalAlignment.GENERAL);
		Font font = excelDataEntity.getWorkbook().createFont();
		font.setColor(IndexedColors.RED.getIndex());
		style.setFont(font);
		return style;
	}

	/**
	 * 获取必录字段
	 * 
	 * @return
	 */
	protected Map<String, String> getMustInputProMap() {
		// The default has no required fields. Keys must have the form "<entryKey>.<column>",
		// because both setExcelHeader and getVal look them up that way. A non-null value marks the
		// column as required.
		return new HashMap<String, String>(1);
	}

	/**
	 * 设置单元格样式
	 */
	protected void setCellFormat(ExcelDataEntity excelDataEntity) {
		// The sheet is looked up by the name "Sheet0", and header cells are taken from row 0, so a
		// column key with a note needs a cell already created by setExcelHeader at the same index.
		XSSFWorkbook wb = (XSSFWorkbook) excelDataEntity.getWorkbook();
		XSSFSheet sheet = wb.getSheet("Sheet0");

		Map<String, String> commentMap = new HashMap<String, String>(4);
		addComment(commentMap);

		Map<String, List<String>> cellRangeListMap = new HashMap<String, List<String>>(4);
		addCellRangeList(cellRangeListMap);

		List<String> columnKeyList = excelDataEntity.getColumnKeyList();

		for (int i = 0; i < columnKeyList.size(); i++) {
			String columnKey = columnKeyList.get(i);

			// 表头批注
			String commentStr = commentMap.get(columnKey);
			if (null != commentStr) {
				XSSFDrawing draw = sheet.createDrawingPatriarch();
				// Every note uses the same fixed anchor, spanning columns 3 to 5 and rows 3 to 6
				// of the drawing grid, regardless of which column it belongs to.
				XSSFComment comment = draw.createCellComment(new XSSFClientAnchor(0, 0, 0, 0, 3, 3, 5, 6));
				comment.setString(new XSSFRichTextString(commentStr));
				sheet.getRow(0).getCell(i).setCellComment(comment);
			}

			// 单元格下拉框数据
			List<String> cellRangeList = cellRangeListMap.get(columnKey);
			if (null != cellRangeList && cellRangeList.size() > 0) {
				// 设置哪个单元格
				CellRangeAddressList regions = new CellRangeAddressList(1, 65535, i, i);
				// 生成下拉框内容
				DataValidationHelper helper = sheet.getDataValidationHelper();
				DataValidationConstraint constraint = helper
						.createExplicitListConstraint(cellRangeList.toArray(new String[0]));
				// 绑定
				XSSFDataValidation validation = (XSSFDataValidation) helper.createValidation(constraint, regions);
				sheet.addValidationData(validation);
			}

		}
	}

	/**
	 * 添加表头批注
	 */
	protected void addComment(Map<String, String> commentMap) {
	}

	/**
	 * 添加下拉列表内容
	 */
	protected void addCellRangeList(Map<String, List<String>> cellRangeListMap) {

	}

	protected String getExportTplTitle() {
		// Falls back to the plain localized template word when the entity metadata cannot be
		// found; otherwise the display name is put in front of it.
		String entityKey = getModel().getDataEntityType().getName();
		String fileName = ResManager.loadKDString("模板", "AbstractBillImportEdit_4", "scm-pds-common");
		// 根据实体Id获取实体元数据
		MainEntityType type = MetadataServiceHelper.getDataEntityType(entityKey);
		if (entityKey != null && null != type) {
			fileName = String.format(ResManager.loadKDString("%1$s模板", "AbstractBillImportEdit_5", "scm-pds-common"),
					type.getDisplayName().toString());
		}
		return fileName;
	}

	protected String getExportDataTitile() {
		// The data file name is the display name followed by a yyyyMMddHHmmss timestamp. If no
		// metadata is found it stays empty and the file is saved as just ".xlsx".
		String entityKey = getModel().getDataEntityType().getName();
		String fileName = "";
		MainEntityType type = MetadataServiceHelper.getDataEntityType(entityKey);
		if (entityKey != null && null != type) {
			fileName = type.getDisplayName().toString() + DateUtil.date2str(new Date(), "yyyyMMddHHmmss");
		}

		return fileName;
	}

	/**
	 * 设置单据的模板数据
	 * 
	 * @param excelDataEntity
	 * @throws IOException
	 */
	protected void setEexclBody(ExcelDataEntity excelDataEntity) throws IOException {
		// Writes one sheet row per entry row. Sheet row i+1 holds entry row i because row 0 is the
		// header. The row is created before setRowValue, which only looks it up with getRow.
		int rowCount = getModel().getEntryRowCount(getEntryKey());
		List<String> columnKeyList = excelDataEntity.getColumnKeyList();
		// 保存数据
		for (int i = 0; i < rowCount; i++) {

			List<Object> rowData = getRowDataByIndex(columnKeyList, i);
			excelDataEntity.createRow(0, i + 1);
			setRowValue(excelDataEntity, 0, i + 1, rowData);
		}
	}

	public boolean setRowValue(ExcelDataEntity excelDataEntity, int sheetIx, int rowIndex, List<Object> rowData)
			throws IOException {
		// Cell types follow the Java type of each value. Strings and unknown types get a text
		// format ("@") so Excel does not reinterpret codes such as leading-zero numbers.
		// BigDecimal is written as a double, so digits beyond double precision are lost. A single
		// style object is shared by all text cells in the row.
		Sheet sheet = excelDataEntity.getWorkbook().getSheetAt(sheetIx);
		CellStyle cellStyle = excelDataEntity.getWorkbook().createCellStyle();
		DataFormat dataFormat = excelDataEntity.getWorkbook().createDataFormat();
		cellStyle.setDataFormat(dataFormat.getFormat("@"));
		// The row must already exist; setEexclBody creates it just before this call.
		Row row = sheet.getRow(rowIndex);

		int i = 0;
		for (; i < rowData.size(); i++) {
			Object data = rowData.get(i);
			if (data instanceof String) {
				// 字段为String，设置单元格内容为文本
				row.createCell(i).setCellValue(String.valueOf(data));
				row.getCell(i).setCellStyle(cellStyle);
			} else if (data instanceof Double) {
				row.createCell(i).setCellValue(((Double) data).doubleValue());
			} else if (data instanceof BigDecimal) {

				row.createCell(i).setCellValue(((BigDecimal) data).doubleValue());
			} else if (data instanceof Calendar) {

				row.createCell(i).setCellValue((Calendar) data);
			} else if (data instanceof Date) {

				row.createCell(i).setCellValue((Date) data);
			} else if (data instanceof Boolean) {
				row.createCell(i).setCellValue(((Boolean) data).booleanValue());
			} else {
				// 其他字段，单元格值按Text处理
				row.createCell(i).setCellValue(String.valueOf(data));
				row.getCell(i).setCellStyle(cellStyle);
			}
		}
		return true;
	}

	/**
	 * 获取数据
	 * 
	 * @param columnKeyList
	 * @param i
	 * @return
	 */
	public List<Object> getRowDataByIndex(List<String> columnKeyList, int i) {
		// Reads entry row i from the model and converts each listed column with getRowVal, keeping
		// the column order so the values line up with the header.
		List<Object> rowData = new ArrayList<Object>(columnKeyList.size());
		DynamicObject col = this.getModel().getEntryRowEntity(this.getEntryKey(), i);
		for (String column : columnKeyList) {
			Object val = this.getRowVal(col, column, i);
			rowData.add(val);
		}
		return rowData;
	}

	/**
	 * 获取分录上的数据
	 * 
	 * @param col
	 * @param column
	 * @return
	 */
	public Object getRowVal(DynamicObject col, String column, int i) {
		// Turns a model value into what the import path accepts back. Basedata becomes its "name"
		// field, zero decimals become an empty cell, and other decimals are rounded HALF_UP to
		// getScale places; with the default 6, 1.2345675 becomes 1.234568. Booleans become the
		// same localized yes and no words that getVal compares against.
		Object val = "";
		Object columnVal = col.get(column);
		if (columnVal == null) {
			val = "";
		} else if (columnVal instanceof DynamicObject) {
			// 基础资料属性
			val = ((DynamicObject) columnVal).get("name");
		} else if (columnVal instanceof BigDecimal) {
			if (((BigDecimal) columnVal).compareTo(BigDecimal.ZERO) == 0) {
				val = "";
			} else {
				// 获取对应小数据位数
				val = ((BigDecimal) columnVal).setScale(getScale(col, column, i), RoundingMode.HALF_UP);
			}
		} else if (columnVal instanceof Boolean) {
			if ((Boolean) columnVal) {
				val = ResManager.loadKDString("是", "AbstractBillImportEdit_18", "scm-pds-common");
			} else {
				val = ResManager.loadKDString("否", "AbstractBillImportEdit_19", "scm-pds-common");
			}
		} else if (columnVal instanceof Date) {
			// Exported dates use the format that the DateProp or DateTimeProp import accepts.
			val = DateUtil.date2str((Date) columnVal, findPro(column) instanceof DateTimeProp ? "yyyy-MM-dd HH:mm:ss"
					: "yyyy-MM-dd");
		} else {
			val = columnVal;
		}
		return val;
	}

	
	/**
	 * Decimal places used by getRowVal for every non-zero decimal; subclasses can vary it by row
	 * or column.
	 */
	public int getScale(DynamicObject col, String column, int rowIndex) {
		return 6;
	}

	public void upload(UploadEvent evt) {
		// Only the first uploaded URL is used. The whole file is downloaded into memory before
		// parsing.
		String url = (String) evt.getUrls()[0];
		if (null == url) {
			return;
		}

		FileService fileService = FileServiceFactory.getAttachmentFileService();
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		fileService.download(url, outStream, "httpclient");
		ByteArrayInputStream input = new ByteArrayInputStream(outStream.toByteArray());

		ExcelReader reader = new ExcelReader();
		DataImportSheetHandler handler = new DataImportSheetHandler();
		try {
			// A read error is only logged. importData still runs on whatever the handler
			// collected, and its validateImportData check then decides whether anything is
			// applied.
			reader.read(input, handler);
		} catch (Exception e) {
			BizLog.log(String.format(
					ResManager.loadKDString("读取文件失败：%1$s", "AbstractBillImportEdit_30", "scm-pds-common"), e.getMessage()));
		}
		importData(handler);
	}

	/**
	 * 导入数据前处理
	 */
	protected void beforeImport() {

	}

	/**
	 * 导入数据后处理
	 */
	protected void afterImport() {
	}

	private void importData(DataImportSheetHandler handler) {
		// Nothing is changed and beforeImport is not called when validation fails;
		// validateImportData has already shown its own message.
		if (!validateImportData(handler)) {
			return;
		}

		this.beforeImport();

		Map<Integer, Map<Integer, String>> rows = handler.getRows();
		StringBuilder msgSb = new StringBuilder();
		AbstractFormDataModel model = (AbstractFormDataModel) getModel();
		TableValueSetter ts = new TableValueSetter();
		DynamicObject obj = getModel().getDataEntity();
		DynamicObjectCollection cols = obj.getDynamicObjectCollection(this.getEntryKey());

		IDataEntityType objType = cols.getDynamicObjectType();

		// These fields must be filled before getVal runs, because getVal reads them for every
		// basedata and assistant column. They are rebuilt from the entry type on each import.
		bdProMap = this.getDynamicBdProperties(objType);
		assistantProMap = this.getAssistantProperties(objType);

		List<String> uniqueColumnList = this.getUniqueColumnList();
		// The handler gets the same key columns that groupEntryData uses for the existing entry
		// rows, so sheet keys and entry keys can be compared as strings.
		handler.setUniqueColumnList(uniqueColumnList);

		Map<String, DynamicObject> uniqueColumnColMap = new HashMap<String, DynamicObject>(8);
		Map<String, Integer> columnIndexMap = new HashMap<String, Integer>(8);

		// Indexes the current entry rows by their combined key. Duplicate keys in the entry keep
		// the last row's index.
		this.groupEntryData(uniqueColumnColMap, columnIndexMap);

		EntryGrid entry = this.getControl(this.getEntryKey());

		int rowIndex = 0;

		// successCount counts updated rows as well as new rows, and showMessage subtracts
		// updateCount to report the new rows only.
		int updateCount = 0, successCount = 0, failCount = 0;

		// The column count is taken from row 0, the header row, which validateImportData excludes
		// from the data count.
		int columnSize = rows.get(0).size();

		// 存放高亮的字段
		Map<String, Object> highLevelProIndexMap = this.getHighLevelProIndexMap(handler, columnSize);

		// Holds the keys already seen in this file; a second occurrence of any key other than the
		// string "null" stops the whole loop.
		Set<String> importUniqueValSet = new HashSet<String>(8);

		int startImportRowIndex = handler.getStartImportRowIndex();
		for (Entry<Integer, Map<Integer, String>> row : rows.entrySet()) {
			int i = row.getKey();
			if (i < startImportRowIndex || null == row.getValue()) {
				continue;
			}

			boolean isSuccess = true;
			boolean isUpdate = false;
			Integer updateRowIndex = null;

			String uniqueColumnVal = handler.getColumnVal(i);

			// 判断数据是否重复,第一列数据如果为空，则导入时也不判断重复
			if (!importUniqueValSet.add(uniqueColumnVal) && !Objects.equals("null", uniqueColumnVal)) {
				// On a duplicate key the counters are reset so every data row is reported as
				// failed. rowIndex is zeroed, so the batch creation after the loop is skipped.
				// Updates already written through setValue for earlier rows remain in the model.
				failCount = rows.size() - 1;
				successCount = 0;
				updateCount = 0;
				rowIndex = 0;
				msgSb.append(ResManager.loadKDString("存在重复的行数据，请修改后再操作，重复字段列：",
						"AbstractBillImportEdit_28",
						"scm-pds-common",
						new Object[] {}))
						.append(uniqueColumnList.toString());
				msgSb.append('\n');
				break;
			}

			// A key found among the existing entry rows makes this an update of that row, which is
			// also selected in the grid. Otherwise the row is either staged as new or rejected
			// when isAddNew is false.
			updateRowIndex = columnIndexMap.get(String.valueOf(uniqueColumnVal));
			if (null != updateRowIndex) {
				isUpdate = true;
				entry.selectRows(updateRowIndex, true);
			} else {
				if (!isAddNew()) {
					failCount++;
					msgSb.append(String.format(
							ResManager.loadKDString("第%1$s行未匹配到现有的分录数据，无法引入。",
									"AbstractBillImportEdit_7", "scm-pds-common", new Object[] {}),
							i + 1));
					msgSb.append('\n');
					continue;
				}
			}

			// 获取高亮的字段的值
			Map<String, Object> highLevelProValMap = this.getHighLevelProValMap(rows, highLevelProIndexMap, i);

			Map<String, Object> importDataMap = new LinkedHashMap<String, Object>(16);
			for (int j = 0; j < columnSize; j++) {

				String columnKey = handler.getColumnName(j);
				// Columns whose key from the handler is empty are skipped, so extra sheet columns
				// without a key marker are ignored.
				if (columnKey.length() == 0) {
					continue;
				}

				Object valObj = row.getValue().get(j);
				String rowVal = String.valueOf(null == valObj ? "" : valObj);

				StringBuilder rowDetailMsg = new StringBuilder();
				// rowDetailMsg is filled only when conversion finds a problem; a non-empty message
				// fails the row unless the subclass check below accepts the value.
				Object setVal = getVal(columnKey, i, rowVal, rowDetailMsg);

				// A true result sets isSuccess back to true and leaves out this column's message.
				// With the default false, only the message decides.
				if (validateDataByHighLevlePro(highLevelProValMap, setVal, columnKey)) {
					isSuccess = true;
				} else if (rowDetailMsg.length() > 0) {
					msgSb.append(
							String.format(ResManager.loadKDString("第%1$s行%2$s", "AbstractBillImportEdit_8", "scm-pds-common", new Object[] {}),
									i + 1, rowDetailMsg));
					isSuccess = false;
				}
				// Null values are not staged, so an empty non-basedata cell leaves the existing
				// field untouched on update.
				if (null != setVal && isSuccess) {
					importDataMap.put(columnKey, setVal);
				}
			}

			StringBuilder rowMsg = new StringBuilder();
			if (isSuccess) {
				// Last veto by the subclass on the converted values; any text it writes to rowMsg
				// is shown with the sheet row number.
				if (!isImport(isUpdate, updateRowIndex, rowMsg, importDataMap)) {
					msgSb.append(String.format(
							ResManager.loadKDString("第%1$s行%2$s", "AbstractBillImportEdit_8", "scm-pds-common", new Object[] {}),
							i + 1, rowMsg));
					isSuccess = false;
				}
			}

			if (isSuccess) {
				successCount++;
				for (Entry<String, Object> importDataMapEntry : importDataMap.entrySet()) {
					if (isUpdate) {
						// On update, basedata and assistant columns holding 0 are written as null;
						// for example, an empty basedata cell that getVal turned into 0L clears
						// the field. All other columns are written as converted.
						String valStr = String.valueOf(importDataMapEntry.getValue());
						if ((null == bdProMap.get(importDataMapEntry.getKey())
								&& null == assistantProMap.get(importDataMapEntry.getKey()))
								|| Long.valueOf(valStr).intValue() != 0) {
							model.setValue(importDataMapEntry.getKey(), importDataMapEntry.getValue(), updateRowIndex);
						} else {
							model.setValue(importDataMapEntry.getKey(), null, updateRowIndex);
						}
					} else {
						// New rows are staged in the TableValueSetter under rowIndex, the count of
						// rows staged so far, not under the sheet row number.
						ts.set(importDataMapEntry.getKey(), importDataMapEntry.getValue(), rowIndex);
					}
				}

				if (isUpdate) {
					// The callback gets the entry row index for updates but the TableValueSetter
					// index for new rows, so subclasses must check isUpdate before using it.
					afterImportOneRow(ts, updateRowIndex, isUpdate);
				} else {
					afterImportOneRow(ts, rowIndex, isUpdate);
				}
			} else {
				failCount++;
			}

			if (isSuccess && !isUpdate) {
				rowIndex++;
			} else if (isSuccess && isUpdate) {
				updateCount++;
			}
		}

		if (rowIndex > 0) {
			try {
				// This runs only after the loop. If the batch fails, every staged new row is
				// added to the failed count. Updates already applied through setValue are not undone.
				model.batchCreateNewEntryRow(this.getEntryKey(), ts);
			} catch (Exception e) {
				msgSb.append(ResManager.loadKDString("导入的数据格式有误。", "AbstractBillImportEdit_9", "scm-pds-common", new Object[] {}));

				msgSb.append("message:");
				msgSb.append(e.getMessage());
				msgSb.append('\n');

				// 全部导入失败
				successCount = 0;
				// Every staged new row counts as failed, on top of the rows that already failed.
				failCount += ts.getCount();
			}
		}

		// Reports the counts, then calls afterImport whether or not anything was imported.
		this.showMessage(msgSb, updateCount, successCount, failCount);

		this.afterImport();
	}

	/**
	 * 是否导入
	 * 
	 * @param isUpdate
	 *            是否更新
	 * @param updateRowIndex
	 *            更新行
	 * @param rowMsg
	 *            错误信息
	 * @param importDataMap
	 *            导入数据
	 * @return
	 */
	protected boolean isImport(boolean isUpdate, Integer updateRowIndex, StringBuilder rowMsg,
			Map<String, Object> importDataMap) {
		// Default accepts every row; subclasses return false and fill rowMsg to reject a row after
		// conversion.
		return true;
	}

	protected boolean validateImportData(DataImportSheetHandler handler) {
		// rows.size() includes the header row, so a size of 1 or less means no data rows.
		IFormView view = this.getView();
		if (!handler.isTemplate()) {
			view.showMessage(ResManager.loadKDString("模板不对，请检查模板是否正确。", "AbstractBillImportEdit_10", "scm-pds-common", new Object[] {}));
			return false;
		}

		int importRowCount = handler.getRows().size();

		if (importRowCount <= 1) {
			view.showMessage(ResManager.loadKDString("导入数据为空，请确认导入文件是否正确。", "AbstractBillImportEdit_11", "scm-pds-common", new Object[] {}));
			return false;
		}

		if (!isAddNew()) {
			int rowCount = this.getModel().getEntryRowCount(this.getEntryKey());
			// When new rows are not allowed, the file must have exactly one data row per entry
			// row; an entry with 10 rows needs 11 sheet rows including the header.
			if (rowCount != importRowCount - 1) {
				StringBuilder msgSb = new StringBuilder();
				msgSb.append(String.format(
						ResManager.loadKDString("不允许导入新增分录，只允许导入%1$s条数据。", "AbstractBillImportEdit_12", "scm-pds-common", new Object[] {}),
						rowCount));
				view.showMessage(msgSb.toString());
				return false;
			}
		}

		return true;
	}

	/**
	 * 是否允许新增行
	 * 
	 * @return
	 */
	protected boolean isAddNew() {
		// Default allows sheet rows with no matching key to be added as new entry rows.
		return true;
	}

	/**
	 * 需要校验的字段
	 * 
	 * @return
	 */
	protected Set<String> getHighLevelProSet() {
		// Default is empty, which makes getHighLevelProIndexMap return early.
		Set<String> highLevelProSet = new HashSet<String>();
		return highLevelProSet;
	}

	/**
	 * 必须要高亮显示的字段与对应列的关联关系
	 */
	protected Map<String, Object> getHighLevelProIndexMap(DataImportSheetHandler handler, int columnSize) {
		// Maps each checked column key to its sheet column index by scanning the header names from
		// the handler.
		Map<String, Object> highLevelProIndexMap = new HashMap<String, Object>(4);
		Set<String> highLevelProSet = this.getHighLevelProSet();
		if (highLevelProSet.size() == 0) {
			return highLevelProIndexMap;
		}

		for (int i = 0; i < columnSize; i++) {
			String columnKey = handler.getColumnName(i);
			if (highLevelProSet.contains(columnKey)) {
				highLevelProIndexMap.put(columnKey, i);
			}
		}
		return highLevelProIndexMap;
	}

	/**
	 * 获取必须校验的字段的值
	 * 
	 * @param rows
	 * @param highLevelProIndexMap
	 * @param rowIndex
	 * @return
	 */
	protected Map<String, Object> getHighLevelProValMap(Map<Integer, Map<Integer, String>> rows,
			Map<String, Object> highLevelProIndexMap, int rowIndex) {

		// A missing row gives an empty map. A missing cell becomes the string "null" through
		// String.valueOf. Conversion messages go into a local buffer and are dropped, so only
		// importData's own pass reports them.
		Map<String, Object> highLevelProValMap = new HashMap<String, Object>(4);
		Map<Integer, String> data = rows.get(rowIndex);
		if (null == data) {
			return highLevelProValMap;
		}

		for (Entry<String, Object> highLevelProIndexMapEntry : highLevelProIndexMap.entrySet()) {
			int proIndex = Integer.parseInt(highLevelProIndexMapEntry.getValue().toString());
			String rowVal = String.valueOf(data.get(proIndex));
			StringBuilder rowMsg = new StringBuilder();
			// The column index is passed as getVal's index argument, which getVal forwards only to
			// getCurrency for price checks.
			Object proVal = this.getVal(highLevelProIndexMapEntry.getKey(), proIndex, rowVal, rowMsg);
			highLevelProValMap.put(highLevelProIndexMapEntry.getKey(), proVal);
		}

		return highLevelProValMap;
	}

	/**
	 * 验证高亮显示字段 是否满足条件 满足条件，返回true，否则返回false(禁止导入)
	 * 
	 * @param highLevelProValMap
	 *            高亮自字段字段名与值的映射
	 * @param setVal
	 *            当前导入的值
	 * @param pro
	 *            当前字段名
	 * @return
	 */
	protected boolean validateDataByHighLevlePro(Map<String, Object> highLevelProValMap, Object setVal, String pro) {
		// Default false means only the conversion message decides whether a column fails.
		return false;
	}

	/**
	 * 导入每一行之后的处理
	 * 
	 * @param ts
	 * @param rowIndex
	 */
	protected void afterImportOneRow(TableValueSetter ts, int rowIndex, boolean isUpdate) {
	}

	private void showMessage(StringBuilder msgSb, int updateCount, int successCount, int failCount) {
		IFormView view = this.getView();
		// The new-row count is successCount minus updateCount; for example 5 successes, 2 of them
		// updates, reports 3 new and 2 updated. With 0 successes it shows 0 directly. The details
		// dialog is used only when there are row messages.
		StringBuilder titleSb = new StringBuilder();
		titleSb.append(String.format(
				ResManager.loadKDString("引入新增成功%1$s条，更新成功%2$s条，失败%3$s条。", "AbstractBillImportEdit_29", "scm-pds-common"),
				successCount == 0 ? successCount : successCount - updateCount, updateCount, failCount));

		if (msgSb.length() > 0) {
			view.showMessage(titleSb.toString(), msgSb.toString(), MessageTypes.Default);
		} else {
			view.showMessage(titleSb.toString());
		}
	}

	protected Object getVal(String column, int index, Object val, StringBuilder msg) {
		// Converts one cell string into the value for the model, chosen by the property type, and
		// appends any problem to msg. Types without a branch return the string unchanged. bdProMap
		// and assistantProMap must already be set by importData.
		boolean isBd = false;
		Object returnVal = val;
		IDataEntityProperty pro = this.findPro(column);
		// 基础资料属性
		if (pro instanceof BasedataProp) {
			isBd = true;
			if (pro instanceof AssistantProp) {
				// 辅助资料属性
				Map<String, String> assistantMap = assistantProMap.get(column);
				// Columns whose property is basedata but absent from the maps return null at once,
				// skipping the required-field check and the 0L default below.
				if (null == assistantMap) {
					return null;
				}
				if (StringUtils.isEmpty(String.valueOf(val))) {
					returnVal = null;
				} else {
					String assistantType = assistantMap.get(ASSISTANT_TYPE);
					String assistantKey = assistantMap.get(ASSISTANT_KEY);
					returnVal = this.getAssistantBdVal(column, assistantKey, Long.parseLong(assistantType), val);
				}
			} else {
				String bdKey = bdProMap.get(column);
				if (null == bdKey) {
					return null;
				}
				if (StringUtils.isEmpty(String.valueOf(val))) {
					returnVal = null;
				} else {
					returnVal = this.getBdVal(column, bdKey, val);
				}
			}
			// The lookups return 0L when no record matches, so "0" here means the code was not
			// found, and the row is reported with the entered value.
			if ("0".equals(String.valueOf(returnVal))) {
				msg.append(String.format(
						ResManager.loadKDString("属性“%1$s”系统中没有值为'%2$s'的基础资料", "AbstractBillImportEdit_17", "scm-pds-common"),
						pro.getDisplayName(), val));
				msg.append('\n');
			}
		} else if (pro instanceof BooleanProp) {
			// Only the exact localized yes or no words are accepted, the same ones getRowVal
			// exports. Anything else leaves the raw string as the value and records a message.
			if (ResManager.loadKDString("是", "AbstractBillImportEdit_18", "scm-pds-common").equals(String.valueOf(val))) {
				returnVal = Boolean.TRUE;
			} else if (ResManager.loadKDString("否", "AbstractBillImportEdit_19", "scm-pds-common")
					.equals(String.valueOf(val))) {
				returnVal = Boolean.FALSE;
			} else {
				msg.append(String.format(ResManager.loadKDString("属性“%1$s”是布尔类型，只能输入是或者否",
						"AbstractBillImportEdit_20", "scm-pds-common"), pro.getDisplayName()));
				msg.append('\n');
			}
		} else if (pro instanceof DecimalProp) {

			// An empty or blank cell is read as 0, so decimal columns never come back null from
			// this branch.
			String decimalValStr = (val != null && String.valueOf(val).trim().length() > 0) ? String.valueOf(val) : "0";
			try {
				BigDecimal decimalVal = new BigDecimal(decimalValStr);
				// 单价
				if (pro instanceof PriceProp) {
					if (decimalVal.compareTo(BigDecimal.ZERO) < 0) {
						msg.append(String.format(
								ResManager.loadKDString("属性“%1$s”不能为负数", "AbstractBillImportEdit_21", "scm-pds-common"),
								pro.getDisplayName()));
						msg.append('\n');
					} else {
						DynamicObject currency = this.getCurrency(index);
						// 判断币别是否为空
						if (Objects.nonNull(currency)) {
							int priceprecision = currency.getInt("priceprecision");
							// 分割取小数位数 判断精度
							String[] split = decimalValStr.split("\\.");
							if (split.length == 2) {
								// 小数部分大于零时 控制精度
								BigDecimal decimal = new BigDecimal(split[1]);
								if (decimal.compareTo(BigDecimal.ZERO) > 0 && split[1].length() > priceprecision) {
									msg.append(String.format(ResManager.loadKDString("属性“%1$s”不能超过%2$s位小数",
											"AbstractBillImportEdit_22", "scm-pds-common"), pro.getDisplayName(),
											priceprecision));
									msg.append('\n');
								}
							}
						}
					}
					// 金额
				} else if (pro instanceof AmountProp) {
				}

				returnVal = decimalVal;
			} catch (NumberFormatException e) {

				msg.append(String.format(ResManager.loadKDString("属性“%1$s”数据格式不符合小数格式",
						"AbstractBillImportEdit_23", "scm-pds-common"), pro.getDisplayName()));
				msg.append('\n');

			}

		} else if (pro instanceof DateProp) {

			if (val != null && String.valueOf(val).trim().length() > 0) {
				String str = String.valueOf(val).trim();
				// Dots, vertical bars and slashes are turned into hyphens so those separators are
				// also accepted. Strict parsing rejects out-of-range months or days instead of
				// rolling them over.
				String newStr = str.replace('.', '-').replace('|', '-').replace('/', '-');
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				df.setLenient(false);
				try {
					returnVal = df.parse(newStr);
				} catch (ParseException e) {
					msg.append(String.format(ResManager.loadKDString("属性“%1$s”数据格式不是合法的日期格式，格式如下：yyyy-MM-dd",
							"AbstractBillImportEdit_26",
							"scm-pds-common",
							new Object[] {}),
							pro.getDisplayName()));
					msg.append('\n');

					returnVal = null;
				}
			} else {
				returnVal = null;
			}

		} else if (pro instanceof DateTimeProp) {
			// Same separator handling as the date branch, but the text must include hours, minutes
			// and seconds.
			if (val != null && String.valueOf(val).trim().length() > 0) {
				String str = String.valueOf(val).trim();
				String newStr = str.replace('.', '-').replace('|', '-').replace('/', '-');

				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				df.setLenient(false);
				try {
					returnVal = df.parse(newStr);
				} catch (ParseException e) {
					msg.append(String.format(ResManager.loadKDString("属性“%1$s”数据格式不是合法的长日期格式，格式如下：yyyy-MM-dd HH:mm:ss",
							"AbstractBillImportEdit_27",
							"scm-pds-common",
							new Object[] {}),
							pro.getDisplayName()));
					msg.append('\n');

					returnVal = null;
				}
			} else {
				returnVal = null;
			}
		}
		// 非系统属性，直接返回原值

		if (null == returnVal) {
			StringBuilder configKeySb = new StringBuilder();
			configKeySb.append(this.getEntryKey()).append('.').append(column);

			// 判断必录
			Map<String, String> mustInputProMap = getMustInputProMap();
			// The required message is added only when no earlier message exists for this cell, so
			// a failed lookup or parse is not reported twice.
			if (null != mustInputProMap.get(configKeySb.toString()) && msg.length() == 0) {
				IDataEntityProperty prop = this.getModel().getDataEntityType().findProperty(column);
				if (null != prop) {
					msg.append(String.format(
							ResManager.loadKDString("属性“%1$s”必录，不能为空", "AbstractBillImportEdit_25", "scm-pds-common"),
							pro.getDisplayName())).append('\n');
				}
			} else if (isBd) {
				// Otherwise an empty basedata or assistant value becomes 0L, which importData
				// writes as null on update.
				returnVal = 0L;
			}
		}

		return returnVal;
	}

	/**
	 * 获取基础资料值
	 * 
	 * @param column
	 *            属性名
	 * @param bdKey
	 *            基础资料名
	 * @param val
	 *            基础资料编码值
	 * @return
	 */
	protected Object getBdVal(String column, String bdKey, Object val) {
		// Cache key is "import_" + entity + "_" + column + "_" + value, for example
		// "import_bd_material_material_M01". A hit returns the id in the string form that was
		// stored.
		StringBuilder cacheKeySb = new StringBuilder();
		cacheKeySb.append("import_");
		cacheKeySb.append(bdKey);
		cacheKeySb.append('_');
		cacheKeySb.append(column);
		cacheKeySb.append('_');
		cacheKeySb.append(val);

		Object bdVal = this.getBdCache().get(cacheKeySb.toString(), Object.class);
		if (null != bdVal) {
			return bdVal;
		}

		// Blank codes return null before querying. Unmatched codes give 0L and are not cached, so
		// they are queried again each time.
		if (null == val || String.valueOf(val).trim().length() == 0) {
			return null;
		}

		String bdPro = this.getBdPro(column);
		QFilter bdFilter = new QFilter(bdPro, "=", val);
		// Matches on the column's code property from getBdPro and fetches only the id.
		DynamicObject bdObj = QueryServiceHelper.queryOne(bdKey, "id", bdFilter.toArray());

		if (null == bdObj) {
			bdVal = 0L;
		} else {
			bdVal = bdObj.get("id");
			this.getBdCache().put(cacheKeySb.toString(), String.valueOf(bdVal), this.getBdCacheExpireSeconds());
		}

		return bdVal;
	}

	/**
	 * 获取辅助资料值
	 * 
	 * @param column
	 *            属性名
	 * @param bdKey
	 *            辅助资料名
	 * @param val
	 *            辅助资料编码值
	 * @return
	 */
	protected Object getAssistantBdVal(String column, String bdKey, long assistantType, Object val) {
		// Same caching as getBdVal, but the key also includes the assistant type, so equal codes
		// in different assistant groups do not share a cache entry.
		StringBuilder cacheKeySb = new StringBuilder();
		cacheKeySb.append("import_");
		cacheKeySb.append(bdKey);
		cacheKeySb.append('_');
		cacheKeySb.append(assistantType);
		cacheKeySb.append('_');
		cacheKeySb.append(column);
		cacheKeySb.append('_');
		cacheKeySb.append(val);

		Object bdVal = this.getBdCache().get(cacheKeySb.toString(), Object.class);
		if (null != bdVal) {
			return bdVal;
		}

		if (null == val || String.valueOf(val).trim().length() == 0) {
			return null;
		}

		String bdPro = this.getBdPro(column);
		QFilter assistantFilter = new QFilter(bdPro, "=", val);
		// Assistant records are additionally filtered by their "group" field so only items of this
		// property's assistant type match.
		assistantFilter.and("group", "=", assistantType);

		DynamicObject bdObj = QueryServiceHelper.queryOne(bdKey, "id", new QFilter[] { assistantFilter });

		if (null == bdObj) {
			bdVal = 0L;
		} else {
			bdVal = bdObj.get("id");
			this.getBdCache().put(cacheKeySb.toString(), String.valueOf(bdVal), this.getBdCacheExpireSeconds());
		}

		return bdVal;
	}

	protected int getBdCacheExpireSeconds() {
		// Lifetime in seconds of each cached code-to-id entry in the "pds" app cache.
		return 1800;
	}

	/**
	 * 唯一标识列名，有的话自定义set方法，注意实现类返回英文名
	 */
	protected String getUniqueColumnName() {
		// Default null adds no column here; subclasses can supply a single key column and/or
		// append more in addUniqueColumn.
		return null;
	}

	/**
	 * 唯一标识列名，有的话自定义set方法，注意实现类返回英文名
	 */
	protected List<String> getUniqueColumnList() {
		// An empty list gives every entry row the same empty combined key.
		List<String> uniqueColumnList = new ArrayList<String>();
		String uniqueColumn = getUniqueColumnName();
		if (null != uniqueColumn) {
			uniqueColumnList.add(uniqueColumn);
		}

		addUniqueColumn(uniqueColumnList);

		return uniqueColumnList;
	}

	protected void addUniqueColumn(List<String> uniqueColumnList) {

	}

	/**
	 * 通过组合值获取更新的行
	 * 
	 * @param val
	 *            组合的值
	 * 
	 * @return
	 */
	protected Integer getUpdateRowIndex(Object val) {
		// Rebuilds the key index from the current entry on each call, so it reflects rows added or
		// changed since the import started.
		Map<String, Integer> columnIndexMap = new HashMap<String, Integer>(8);
		Map<String, DynamicObject> uniqueColumnColMap = new HashMap<String, DynamicObject>(8);
		this.groupEntryData(uniqueColumnColMap, columnIndexMap);

		return columnIndexMap.get(String.valueOf(val));
	}

	/**
	 * 将分录唯一标识列组合成map，供更新的数据使用
	 * 
	 * @param uniqueColumnColMap
	 * @param columnIndexMap
	 */
	protected void groupEntryData(Map<String, DynamicObject> uniqueColumnColMap, Map<String, Integer> columnIndexMap) {

		// Row positions follow the entry collection's order and are the indexes importData passes
		// to setValue and selectRows.
		List<String> uniqueColumnList = this.getUniqueColumnList();

		int rowIndex = 0;

		DynamicObjectCollection cols = this.getModel().getEntryEntity(this.getEntryKey());
		for (DynamicObject col : cols) {
			String valStr = this.getGroupVal(col, uniqueColumnList);
			uniqueColumnColMap.put(valStr, col);
			columnIndexMap.put(valStr, rowIndex);
			rowIndex++;
		}
	}

	/**
	 * 合并唯一标识列
	 * 
	 * @param col
	 * @param uniqueColumn
	 * @return
	 */
	protected String getGroupVal(DynamicObject col, String uniqueColumn) {
		// Basedata values are keyed by their code property, not their id or name, so they compare
		// with the codes typed in the sheet. A null value becomes an empty string.
		Object val = col.get(uniqueColumn);
		String valStr = null;
		if (val instanceof DynamicObject) {
			DynamicObject valObj = (DynamicObject) val;
			String bdPro = this.getBdPro(uniqueColumn);
			valStr = valObj.getString(bdPro);
		} else if (val == null) {
			valStr = "";
		} else {
			valStr = String.valueOf(val);
		}
		return valStr;
	}

	/**
	 * 合并唯一标识列
	 * 
	 * @param col
	 * @param uniqueColumnList
	 * @return
	 */
	protected String getGroupVal(DynamicObject col, List<String> uniqueColumnList) {
		// Values are joined with '_'. For ["material", "lot"] with code "M01" and an empty lot
		// this gives "M01_". A leading empty value adds no separator, so "" then "L1" gives "L1".
		StringBuilder groupValStrSb = new StringBuilder();
		for (String uniqueColumn : uniqueColumnList) {
			String valStr = this.getGroupVal(col, uniqueColumn);
			if (groupValStrSb.length() > 0) {
				groupValStrSb.append('_');
				groupValStrSb.append(valStr);
			} else {
				groupValStrSb.append(valStr);
			}
		}
		return groupValStrSb.toString();
	}

	/**
	 * 获取基础资料属性
	 * 
	 * @description 获取基础资料属性
	 */
	protected Map<String, String> getDynamicBdProperties() {
		// Convenience overload that reads the entry type from the current entry collection.
		DynamicObject obj = getModel().getDataEntity();
		DynamicObjectCollection cols = obj.getDynamicObjectCollection(this.getEntryKey());
		return getDynamicBdProperties(cols.getDynamicObjectType());
	}

	/**
	 * 获取基础资料属性
	 * 
	 * @description 获取基础资料属性
	 */
	private static Map<String, String> getDynamicBdProperties(IDataEntityType objType) {
		// Maps each plain basedata property name to its base entity id. Assistant properties are
		// excluded because getAssistantProperties handles them with a type filter. A null type
		// gives an empty map.
		HashMap<String, String> bdMap = new HashMap<String, String>();

		if (objType != null) {
			DataEntityPropertyCollection propertiesCol = objType.getProperties();
			for (Iterator<IDataEntityProperty> iterator = propertiesCol.iterator(); iterator.hasNext();) {
				IDataEntityProperty iDataEntityProperty = iterator.next();
				if (!(iDataEntityProperty instanceof AssistantProp)) {
					// 基础资料类型
					if (iDataEntityProperty instanceof BasedataProp) {
						bdMap.put(iDataEntityProperty.getName(), ((BasedataProp) iDataEntityProperty).getBaseEntityId());
					}
				}
			}
		}
		return bdMap;
	}

	/**
	 * 获取辅助资料属性
	 * 
	 * @description 获取辅助资料属性
	 */
	public Map<String, Map<String, String>> getAssistantProperties(IDataEntityType objType) {
		// Maps each assistant property name to a two-entry map holding its assistant type id and
		// base entity id, which getVal reads under ASSISTANT_TYPE and ASSISTANT_KEY.
		Map<String, Map<String, String>> assisbdMap = new HashMap<String, Map<String, String>>(1);
		DataEntityPropertyCollection propertiesCol = objType.getProperties();
		for (IDataEntityProperty iDataEntityProperty : propertiesCol) {
			// 辅助类型
			if (iDataEntityProperty instanceof AssistantProp) {
				Map<String, String> assistantMap = new HashMap<String, String>(2);
				assistantMap.put(ASSISTANT_TYPE, ((AssistantProp) iDataEntityProperty).getAsstTypeId());
				assistantMap.put(ASSISTANT_KEY, ((AssistantProp) iDataEntityProperty).getBaseEntityId());
				assisbdMap.put(iDataEntityProperty.getName(), assistantMap);
			}
		}
		return assisbdMap;
	}

	/**
	 * 获取基础资料除了主键以外用于匹配导入的属性名
	 * 
	 * @param column
	 *            基础资料属性名
	 * @return
	 */
	protected String getBdPro(String column) {
		// Non-basedata columns fall back to "number". Basedata uses the property's own code field,
		// both for lookups and for building row keys.
		String bdMatchPro = "number";
		IDataEntityProperty pro = this.findPro(column);

		// 基础资料属性
		if (pro instanceof BasedataProp) {
			bdMatchPro = ((BasedataProp) pro).getNumbProp().getName();
		}
		return bdMatchPro;
	}

	/**
	 * 根据属性名找到对应的属性对象
	 * 
	 * @param column
	 *            属性名
	 * @return
	 */
	protected IDataEntityProperty findPro(String column) {
		// Looks the column up on the bill's main type, not on the entry type. Entry fields are
		// therefore found only if findProperty resolves them from there, and otherwise getVal
		// treats the value as plain text.
		IDataModel model = getModel();
		IDataEntityProperty pro = model.getDataEntityType().findProperty(column);
		return pro;
	}

	/**
	 * 获取分录英文名
	 * 
	 * @return
	 */
	protected String getEntryKey() {
		// Entry grid used by every export and import step; subclasses override it to work on
		// another entry.
		return "entryentity";
	}

	/**
	 * 获取币别信息
	 * 
	 * @param index
	 *            分录所在行
	 * @return
	 */
	protected DynamicObject getCurrency(int index) {
		// Default reads the header field "curr" for every row, ignoring index. A null currency
		// skips the price precision check.
		return getModel().getDataEntity().getDynamicObject("curr");
	}

	/**
	 * Shared cache region for both basedata and assistant lookups.
	 */
	public IAppCache getBdCache() {
		return AppCache.get("pds");
	}
}
