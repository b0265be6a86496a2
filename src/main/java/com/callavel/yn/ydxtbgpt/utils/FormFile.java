/*
 * Holds one file part for SocketHttpRequester.post, which reads these package-private fields for
 * the part header and the file bytes.
 */
package com.callavel.yn.ydxtbgpt.utils;

import java.io.File;

// 上传的文件
public class FormFile {
	final String filename;
	final File file;
	final String parameterName;
	final String contentType;

	public FormFile(String filename, File file, String parameterName,
			String contentType) {
		this.filename = filename;
		this.file = file;
		this.parameterName = parameterName;
		this.contentType = contentType;
	}
}
