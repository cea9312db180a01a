// 宿主平台替身（stand-in for the host platform）：附件文件服务，目录由系统属性 fileservice.root 指定（默认临时目录）
package kd.bos.fileservice;

import java.nio.file.Paths;

public class FileServiceFactory {

	public static FileService getAttachmentFileService() {
		return new FileService(Paths.get(System.getProperty("fileservice.root", System.getProperty("java.io.tmpdir"))));
	}
}
