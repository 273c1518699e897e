/*
 * Streams file attachments into a zip on the caller's stream. Each attachment gets a unique entry
 * name and its declared size, and its temp file's bytes are copied through one shared buffer. The
 * file is deleted right after its entry closes. finish writes the zip directory without closing
 * the caller's stream.
 */
package com.telnelio.edsa.rest.service.writer.utils;

import com.telnelio.edsa.rest.service.msg.type.FileAttachment;
import com.telnelio.edsa.rest.service.msg.type.FileAttachments;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

/**
 * Writes file attachments as one zip, one entry per attachment, and deletes their temp files.
 * Pooled: it keeps no state between calls.
 */
public class ZipWriter {

	private final Logger logger = Logger.getLogger(ZipWriter.class.getName());

	/**
	 * @param outputStream receives the zip; it is finished, not closed
	 * @param fileAttachments the attachments, each read from its temp file
	 * @param zipName the name of the zip, for the log
	 */
	public final void write(OutputStream outputStream, FileAttachments fileAttachments, String zipName)
			throws Exception {
		logger.debug("---Inside write, zipName: " + zipName + ", attachments: " + fileAttachments.size());
		final ZipOutputStream zipOutputStream = new ZipOutputStream(outputStream);
		final Set<String> entryNames = new HashSet<String>();
		final byte[] buffer = new byte[8192];
		// A null attachment list still produces a valid empty zip.
		if (fileAttachments.getFileAttachments() != null) {
			for (FileAttachment fileAttachment : fileAttachments.getFileAttachments()) {
				// Two attachments of one name get distinct entries.
				String entryName = fileAttachment.getFileName();
				// Example: three attachments named a.txt give entries a.txt, 1_a.txt and 2_a.txt,
				// because each loop retries from 1 until the set accepts the name.
				for (int i = 1; !entryNames.add(entryName); i++) {
					entryName = i + "_" + fileAttachment.getFileName();
				}
				final ZipEntry zipEntry = new ZipEntry(entryName);
				// ZipOutputStream compares this declared size with the bytes written when the
				// entry closes and throws on a mismatch, so the size must match the file.
				zipEntry.setSize(fileAttachment.getSize());
				zipOutputStream.putNextEntry(zipEntry);
				final File file = new File(fileAttachment.getFilePath());
				final InputStream inputStream = new FileInputStream(file);
				try {
					for (int read = inputStream.read(buffer); read != -1; read = inputStream.read(buffer)) {
						zipOutputStream.write(buffer, 0, read);
					}
				} finally {
					inputStream.close();
				}
				zipOutputStream.closeEntry();
				// Deleted only after its entry is written; if an earlier step throws, this file
				// and the later temp files stay.
				file.delete();
			}
		}
		zipOutputStream.finish();
		zipOutputStream.flush();
	}
}
