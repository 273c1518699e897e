package com.telnelio.edsa.rest.service.writer;

import com.telnelio.edsa.exception.EDSAException;
import com.telnelio.edsa.rest.service.msg.type.FileAttachments;
import com.telnelio.edsa.rest.service.writer.utils.ZipWriter;

import java.io.OutputStream;

import org.apache.log4j.Logger;
import org.springframework.aop.target.CommonsPoolTargetSource;

/**
 * Zip Attachment File Handler Service
 */
public final class ZipAttachmentFileHandler {

	/** Logger instance for this class. */
	private final Logger logger = Logger.getLogger(ZipAttachmentFileHandler.class.getName());

	/** Pool of {@link ZipWriter} instances. */
	private CommonsPoolTargetSource pool;

	/**
	 * Writes the attachments as a zip to the stream, using a writer borrowed
	 * from the pool and always returned to it afterwards.
	 * 
	 * @param outputStream
	 * @param fileAttachments
	 * @param zipName
	 */
	public final void handle(OutputStream outputStream, FileAttachments fileAttachments, String zipName) throws Exception {
		logger.debug("---Inside handle, zipName: " + zipName);
		ZipWriter zWriter = null;
		try {
			zWriter = (ZipWriter) pool.getTarget();
			// A null writer is reported as the server-busy limit rather than an internal error.
			if ((zWriter == null)) {
				throw new EDSAException("1023: OLTP BLOB service : Server is busy. Please try later : "
						+ "Server file generation limit has reached");
			}
			zWriter.write(outputStream, fileAttachments, zipName);
		} catch (Exception e) {
			// The busy error thrown above is caught here too; matching its message keeps code
			// 1023, while every other failure becomes the generic 1000 error without its cause.
			if (e.getMessage() != null && e.getMessage().contains(
					"1023: OLTP BLOB service : Server is busy. Please try later : "))
				throw new EDSAException("1023: OLTP BLOB service : Server is busy. Please try later : "
						+ "Server file generation limit has reached");
			else
				throw new EDSAException("1000: EDSA internal issue : "
								+ "Problem while file attachment service");
		} finally {
			try {
				// A writer that was never borrowed is not handed back.
				if (zWriter != null) {
					pool.releaseTarget(zWriter);
				}
				zWriter = null;
			} catch (Exception e) {
				// Throwing here replaces any exception already propagating from the try or catch,
				// so a release failure hides the original error code.
				throw new EDSAException("1000: EDSA internal issue : "
						+ "Problem while file attachment service");
			}
		}
	}

	/**
	 * @return the pool
	 */
	public final CommonsPoolTargetSource getPool() {
		return pool;
	}

	/**
	 * @param pool
	 *            the pool to set
	 */
	public final void setPool(final CommonsPoolTargetSource pool) {
		this.pool = pool;
	}
}
