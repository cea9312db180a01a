/*
 * Serialises a workbook in memory, uploads the bytes to the attachment file service and asks the
 * view to download the stored file.
 */
package kd.scm.common.util.excel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;

/**
 * Excel 工具类
 */
public class ExcelUtil {

	/**
	 * 将工作簿存入文件服务，并通过视图提供下载
	 */
	public static void exportExcel(IFormView view, ExcelDataEntity excelDataEntity) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		excelDataEntity.getWorkbook().write(out);
		// A random UUID folder keeps two files with the same name apart, such as two exports of
		// one bill, while the file name itself is kept as the last part of the path.
		String url = FileServiceFactory.getAttachmentFileService().upload(
				"excel/" + UUID.randomUUID() + '/' + excelDataEntity.getFileName(),
				new ByteArrayInputStream(out.toByteArray()));
		view.download(url);
	}
}
