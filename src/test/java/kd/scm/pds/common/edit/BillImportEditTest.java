/*
 * Drives the bill import and export plug-in through a form view. It exports data or a template by
 * toolbar clicks, reads the files back from the attachment file service, then uploads edited
 * workbooks and checks the summary message and the resulting entry rows. Before each test the
 * DataStore is cleared and refilled with one currency of price precision 2 and two materials. The
 * plug-in matches rows by the note column and requires material.
 */
package kd.scm.pds.common.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class BillImportEditTest {

	/**
	 * The expected header is each display name followed by its ${key}, and the * marks material as
	 * the mandatory column.
	 */
	private static final List<String> HEADER = Arrays.asList("物料*${material}", "说明${note}", "数量${qty}",
			"单价${price}", "交货日期${deliverydate}", "签收时间${signtime}", "加急${urgent}");

	/** The caller's bill plug-in: rows are matched by note, material is mandatory. */
	static class TestBillImportEdit extends AbstractBillImportEdit {
		private final IAppCache cache = new AppCache();

		@Override
		protected String getUniqueColumnName() {
			return "note";
		}

		@Override
		protected Map<String, String> getMustInputProMap() {
			return Collections.singletonMap("entryentity.material", "material");
		}

		@Override
		public IAppCache getBdCache() {
			// one cache per bill session: ids stored by other tests are gone after DataStore.clear()
			return cache;
		}
	}

	@TempDir
	Path files;

	private FormView view;

	private Toolbar toolbar;

	private DynamicObject m01;

	private DynamicObject m02;

	@BeforeEach
	void setUp() {
		DataStore.clear();
		System.setProperty("fileservice.root", files.toString());
		DynamicObject curr = save("bd_currency", "CNY", "人民币");
		// Price precision 2 is why a price with three decimals fails in
		// badCellsFailTheirRowWithOneLineEach.
		curr.set("priceprecision", 2);
		SaveServiceHelper.save(new DynamicObject[] { curr });
		m01 = save("pds_testmaterial", "M01", "螺丝");
		m02 = save("pds_testmaterial", "M02", "螺母");

		view = new FormView("pds_testbill", null);
		toolbar = new Toolbar("advcontoolbarap");
		view.addControl(toolbar);
		view.addControl(new EntryGrid("entryentity"));
		TestBillImportEdit plugin = new TestBillImportEdit();
		plugin.setView(view);
		// Registering listeners connects the plug-in to the view, so the toolbar clicks and
		// uploads below reach it.
		plugin.registerListener(new EventObject(plugin));
		view.getModel().setValue("curr", curr);
	}

	private static DynamicObject save(String entity, String number, String name) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		obj.set("number", number);
		obj.set("name", name);
		SaveServiceHelper.save(new DynamicObject[] { obj });
		return obj;
	}

	/** Bill rows: A (M01, qty 12.5, price 3.25, 2024-05-06, signed 08:09:10, urgent) and B (M02, nothing else). */
	private void twoRows() throws Exception {
		TableValueSetter ts = new TableValueSetter();
		ts.set("material", m01.getPkValue(), 0);
		ts.set("note", "A", 0);
		ts.set("qty", new BigDecimal("12.5"), 0);
		ts.set("price", new BigDecimal("3.25"), 0);
		ts.set("deliverydate", day("2024-05-06"), 0);
		ts.set("signtime", day("2024-05-06 08:09:10"), 0);
		ts.set("urgent", true, 0);
		// Row B sets only material and note, so its other cells export empty and urgent exports as
		// 否.
		ts.set("material", m02.getPkValue(), 1);
		ts.set("note", "B", 1);
		((AbstractFormDataModel) view.getModel()).batchCreateNewEntryRow("entryentity", ts);
	}

	private static java.util.Date day(String s) throws Exception {
		// A string longer than a plain date gets the date-time pattern.
		return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
	}

	private String export(String item) {
		toolbar.click(item);
		List<String> downloads = view.getDownloads();
		// The newest download is the file just exported.
		return downloads.get(downloads.size() - 1);
	}

	private static Workbook open(String url) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FileServiceFactory.getAttachmentFileService().download(url, out, "");
		return new XSSFWorkbook(new ByteArrayInputStream(out.toByteArray()));
	}

	private static List<String> texts(Row row) {
		DataFormatter f = new DataFormatter();
		// The array is sized by getLastCellNum, so cells that are missing stay null in the list.
		String[] texts = new String[row.getLastCellNum()];
		for (Cell cell : row) {
			texts[cell.getColumnIndex()] = f.formatCellValue(cell);
		}
		return Arrays.asList(texts);
	}

	/** Writes row r as text cells; null leaves a cell out. */
	private static void put(Sheet sheet, int r, String... vals) {
		Row row = sheet.createRow(r);
		for (int i = 0; i < vals.length; i++) {
			if (vals[i] != null) {
				row.createCell(i).setCellValue(vals[i]);
			}
		}
	}

	private String upload(byte[] bytes) {
		// nanoTime gives each upload its own path. The toolbar then imports the file, and the last
		// message shown is the import result.
		String url = FileServiceFactory.getAttachmentFileService().upload("in/" + System.nanoTime() + ".xlsx",
				new ByteArrayInputStream(bytes));
		toolbar.upload(url);
		List<String> msgs = view.getMessages();
		return msgs.get(msgs.size() - 1);
	}

	private String upload(Workbook wb) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		wb.write(out);
		return upload(out.toByteArray());
	}

	private DynamicObjectCollection rows() {
		return view.getModel().getEntryEntity("entryentity");
	}

	@Test
	void exportDataWritesHeaderAndOneRowPerEntryRow() throws Exception {
		twoRows();
		String url = export("exportdata");
		// The file name is the bill's name followed by a 14-digit timestamp.
		assertTrue(url.matches(".*/测试单\\d{14}\\.xlsx"), url);
		Sheet sheet = open(url).getSheet("Sheet0");
		assertEquals(HEADER, texts(sheet.getRow(0)));
		// The first header cell, the mandatory material, is filled yellow.
		assertEquals(IndexedColors.YELLOW.getIndex(), sheet.getRow(0).getCell(0).getCellStyle().getFillForegroundColor());
		// Values are exported as display text: material by its name, decimals without trailing
		// zeros, dates short or long by field type, and booleans as 是 or 否.
		assertEquals(Arrays.asList("螺丝", "A", "12.5", "3.25", "2024-05-06", "2024-05-06 08:09:10", "是"), texts(sheet.getRow(1)));
		assertEquals(Arrays.asList("螺母", "B", "", "", "", "", "否"), texts(sheet.getRow(2)));
		// The header plus two rows, so the last row index is 2.
		assertEquals(2, sheet.getLastRowNum());
	}

	@Test
	void exportTemplateWritesHeaderOnly() throws Exception {
		twoRows();
		String url = export("exporttpl");
		assertTrue(url.endsWith("/测试单模板.xlsx"), url);
		Sheet sheet = open(url).getSheet("Sheet0");
		assertEquals(HEADER, texts(sheet.getRow(0)));
		// Only the header row is written.
		assertEquals(0, sheet.getLastRowNum());
	}

	@Test
	void importUpdatesMatchingRowsAndAddsNewOnes() throws Exception {
		twoRows();
		Workbook wb = open(export("exportdata"));
		Sheet sheet = wb.getSheetAt(0);
		// Notes A and B match the existing bill rows through the unique column and update them,
		// while C and D become new rows; slash-separated dates are accepted.
		put(sheet, 1, "M02", "A", "5", "3.5", "2024/07/08", "2024-07-08 09:30:00", "否");
		put(sheet, 2, "M01", "B", "", "", "", "", "是");
		// Dot-separated dates are accepted too, and a missing sign-time cell leaves that field
		// empty.
		put(sheet, 3, "M01", "C", "2", "0.25", "2024.08.01", null, "否");
		// 单元格的值而非显示的文本：长数字、公式的结果、日期与日期时间单元格
		put(sheet, 4, "M02", "D", null, null, null, null, "否");
		Row d = sheet.getRow(4);
		d.createCell(2).setCellValue(123456789.123456);
		d.createCell(3).setCellFormula("1+0.25");
		// The formula is evaluated so the cell holds its cached result, 1.25, which the import
		// must read.
		wb.getCreationHelper().createFormulaEvaluator().evaluateFormulaCell(d.getCell(3));
		CellStyle dateStyle = wb.createCellStyle();
		// The date-time cell also gets a short date format, to show that the import reads the
		// stored value and keeps the time.
		dateStyle.setDataFormat(wb.createDataFormat().getFormat("m/d/yy"));
		d.createCell(4).setCellValue(day("2025-06-01"));
		d.getCell(4).setCellStyle(dateStyle);
		d.createCell(5).setCellValue(day("2025-06-01 08:15:30"));
		d.getCell(5).setCellStyle(dateStyle);
		// Rows A and B are updates and rows C and D are inserts.
		assertEquals("引入新增成功2条，更新成功2条，失败0条。", upload(wb));

		DynamicObjectCollection rows = rows();
		assertEquals(4, rows.size());
		// 更新的行被选中（最后更新的是第1行）
		assertEquals(Arrays.asList(1), ((EntryGrid) view.getControl("entryentity")).getSelectRows());
		DynamicObject a = rows.get(0);
		assertEquals("M02", a.getDynamicObject("material").getString("number"));
		assertEquals(0, new BigDecimal("5").compareTo((BigDecimal) a.get("qty")));
		assertEquals(0, new BigDecimal("3.5").compareTo((BigDecimal) a.get("price")));
		assertEquals(day("2024-07-08"), a.get("deliverydate"));
		assertEquals(day("2024-07-08 09:30:00"), a.get("signtime"));
		assertEquals(false, a.get("urgent"));
		DynamicObject b = rows.get(1);
		assertEquals("M01", b.getDynamicObject("material").getString("number"));
		assertEquals(true, b.get("urgent"));
		DynamicObject c = rows.get(2);
		assertEquals("C", c.get("note"));
		assertEquals("M01", c.getDynamicObject("material").getString("number"));
		assertEquals(0, new BigDecimal("2").compareTo((BigDecimal) c.get("qty")));
		assertEquals(0, new BigDecimal("0.25").compareTo((BigDecimal) c.get("price")));
		assertEquals(day("2024-08-01"), c.get("deliverydate"));
		assertEquals(null, c.get("signtime"));
		DynamicObject d4 = rows.get(3);
		// All six decimal places survive, not the shortened text a spreadsheet would display.
		assertEquals(0, new BigDecimal("123456789.123456").compareTo((BigDecimal) d4.get("qty")));
		assertEquals(0, new BigDecimal("1.25").compareTo((BigDecimal) d4.get("price")));
		assertEquals(day("2025-06-01"), d4.get("deliverydate"));
		assertEquals(day("2025-06-01 08:15:30"), d4.get("signtime"));
	}

	@Test
	void badCellsFailTheirRowWithOneLineEach() throws Exception {
		Workbook wb = open(export("exporttpl"));
		Sheet sheet = wb.getSheetAt(0);
		// Each bad row breaks one rule. Messages count sheet rows from 1, so sheet row 1 is
		// reported as 第2行, and one line is written per failed row.
		put(sheet, 1, "M99", "r2", null, null, null, null, "是");
		put(sheet, 2, "M01", "r3", null, null, "2024-13-01", null, "是");
		put(sheet, 3, "M01", "r4", null, "1.234", null, null, "是");
		put(sheet, 4, "M01", "r5", null, "-1", null, null, "是");
		put(sheet, 5, "M01", "r6", "abc", null, null, null, "是");
		put(sheet, 6, "M01", "r7", null, null, null, "2024-07-08 09.30.00", "是");
		// This row has only material and note, so the boolean urgent cell is missing and is
		// reported as an invalid boolean.
		put(sheet, 7, "M01", "r8");
		// Empty material text counts as missing for the mandatory check.
		put(sheet, 8, "", "r9", null, null, null, null, "是");
		// The one valid row: the price 1.20 has two decimals and passes the precision check.
		put(sheet, 9, "M02", "ok", "1", "1.20", null, null, "否");
		String msg = upload(wb);

		assertEquals("引入新增成功1条，更新成功0条，失败8条。\n"
				+ "第2行属性“物料”系统中没有值为'M99'的基础资料\n"
				+ "第3行属性“交货日期”数据格式不是合法的日期格式，格式如下：yyyy-MM-dd\n"
				+ "第4行属性“单价”不能超过2位小数\n"
				+ "第5行属性“单价”不能为负数\n"
				+ "第6行属性“数量”数据格式不符合小数格式\n"
				+ "第7行属性“签收时间”数据格式不是合法的长日期格式，格式如下：yyyy-MM-dd HH:mm:ss\n"
				+ "第8行属性“加急”是布尔类型，只能输入是或者否\n"
				+ "第9行属性“物料”必录，不能为空\n", msg);
		// Failed rows add nothing, so only the valid row is inserted.
		assertEquals(1, rows().size());
		assertEquals("ok", rows().get(0).get("note"));
	}

	@Test
	void fileLevelFaultsImportNothing() throws Exception {
		twoRows();
		XSSFWorkbook plain = new XSSFWorkbook();
		// A header without ${...} markers is not taken as a template.
		put(plain.createSheet("Sheet0"), 0, "物料", "说明");
		put(plain.getSheetAt(0), 1, "M01", "C");
		assertEquals("模板不对，请检查模板是否正确。", upload(plain));
		// Bytes that are not a workbook at all give the same template message.
		assertEquals("模板不对，请检查模板是否正确。", upload("not a workbook".getBytes("UTF-8")));

		// A template with no data rows is reported as empty.
		assertEquals("导入数据为空，请确认导入文件是否正确。", upload(open(export("exporttpl"))));

		Workbook dup = open(export("exporttpl"));
		put(dup.getSheetAt(0), 1, "M01", "C", null, null, null, null, "是");
		put(dup.getSheetAt(0), 2, "M01", "D", null, null, null, null, "是");
		// Note C appears twice, so the whole file is rejected, all three rows count as failed and
		// none is imported.
		put(dup.getSheetAt(0), 3, "M02", "C", null, null, null, null, "是");
		assertEquals("引入新增成功0条，更新成功0条，失败3条。\n存在重复的行数据，请修改后再操作，重复字段列：[note]\n", upload(dup));

		// After all these rejected uploads, the bill still has its two original rows.
		assertEquals(2, rows().size());
	}
}
