// 宿主平台替身（stand-in for the host platform）：文件服务，文件存放在本地目录
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class FileService {

	private final Path root;

	public FileService(Path root) {
		this.root = root;
	}

	/**
	 * 保存文件，返回其地址
	 */
	public String upload(String path, InputStream in) {
		try {
			Path file = root.resolve(path);
			Files.createDirectories(file.getParent());
			Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
			return path;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void download(String url, OutputStream out, String userAgent) {
		try {
			Files.copy(root.resolve(url), out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
