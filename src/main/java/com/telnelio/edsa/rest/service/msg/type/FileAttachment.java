/*
 * Immutable description of an attachment whose bytes sit in a temp file: the name to show, the
 * path to read and the byte size, all set once by the constructor.
 */
package com.telnelio.edsa.rest.service.msg.type;

/**
 * A file attachment written to a temp file, ready to be streamed.
 */
public final class FileAttachment {

	private final String fileName;
	private final String filePath;
	private final long size;

	/**
	 * @param fileName the attachment's own file name
	 * @param filePath the temp file holding its bytes
	 * @param size its size in bytes
	 */
	public FileAttachment(final String fileName, final String filePath, final long size) {
		this.fileName = fileName;
		this.filePath = filePath;
		this.size = size;
	}

	public final String getFileName() {
		return fileName;
	}

	public final String getFilePath() {
		return filePath;
	}

	public final long getSize() {
		return size;
	}
}
