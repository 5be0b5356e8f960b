/*
 * Tells FileUploader whether a part's value is form text or a file path.
 */
package com.ixronix.fileuploader;

public enum PartType {
	Text,
	File;
}
