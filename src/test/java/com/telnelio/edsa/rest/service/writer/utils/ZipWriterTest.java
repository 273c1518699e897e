/*
 * Checks that ZipWriter.write turns temp-file attachments into zip entries in list order, and that
 * it deletes the temp files afterwards. Two attachments share a name, and the test expects the
 * later entry's name to get a 1_ prefix. The zip is written to memory and read back entry by entry
 * with readAll.
 */
package com.telnelio.edsa.rest.service.writer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.telnelio.edsa.rest.service.msg.type.FileAttachment;
import com.telnelio.edsa.rest.service.msg.type.FileAttachments;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;

public class ZipWriterTest {

	/**
	 * Writes the content as UTF-8 to a new temp file and records the attachment name, the file
	 * path and the byte length, so "Hello" gives length 5.
	 */
	private static FileAttachment attachment(String name, String content) throws Exception {
		File file = File.createTempFile("edsa", ".tmp");
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return new FileAttachment(name, file.getPath(), file.length());
	}

	@Test
	public void writesOneEntryPerAttachmentAndDeletesTheTempFiles() throws Exception {
		FileAttachment first = attachment("note.txt", "Hello");
		// This attachment has the same name as the first, which makes the writer rename its entry.
		FileAttachment second = attachment("note.txt", "Reply");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new ZipWriter().write(out, new FileAttachments(Arrays.asList(first, second)), "Case_500");
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()));
		ZipEntry entry = zip.getNextEntry();
		assertEquals("note.txt", entry.getName());
		assertEquals("Hello", new String(readAll(zip), StandardCharsets.UTF_8));
		entry = zip.getNextEntry();
		// The second note.txt becomes 1_note.txt, so the two entries do not clash.
		assertEquals("1_note.txt", entry.getName());
		assertEquals("Reply", new String(readAll(zip), StandardCharsets.UTF_8));
		// Exactly two entries, one per attachment.
		assertNull(zip.getNextEntry());
		// Both temp files must be gone once write returns.
		assertFalse(new File(first.getFilePath()).exists() || new File(second.getFilePath()).exists());
	}

	/** @return the bytes of the zip's current entry */
	public static byte[] readAll(ZipInputStream zip) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[256];
		// read returns -1 at the end of the current entry, not the end of the whole zip. So this
		// loop collects one entry's bytes in 256-byte chunks, and getNextEntry then moves on to
		// the next entry.
		for (int read = zip.read(buffer); read != -1; read = zip.read(buffer)) {
			bytes.write(buffer, 0, read);
		}
		return bytes.toByteArray();
	}
}
