package com.telnelio.edsa.rest.service.msg.type;

import java.util.List;

/**
 * This is an enclosing class to house all the attachments.
 */
public final class FileAttachments {

	/**
	 * File attachments
	 */
	private List<FileAttachment> fileAttachments;

	/**
	 * A constructor for FileAttachments
	 * 
	 * @param fileAttachments the attachments to hold
	 */
	public FileAttachments(final List<FileAttachment> fileAttachments) {
		// The list is stored as passed, so later changes to the caller's list show through here.
		this.fileAttachments = fileAttachments;
	}

	/**
	 * getter method for fileAttachments.
	 */
	public final List<FileAttachment> getFileAttachments() {
		return this.fileAttachments;
	}

	/**
	 * setter method for fileattachments
	 */
	public final void setFileAttachments(final List<FileAttachment> fileAttachments) {
		this.fileAttachments = fileAttachments;
	}

	/**
	 * Gets the count of attachments.
	 * 
	 * @return the count of attachments
	 */
	public final int size() {
		// A null list counts as zero attachments, but getFileAttachments still returns null.
		if (fileAttachments != null) {
			return fileAttachments.size();
		} else {
			return 0;
		}
	}
}
