package com.ixronix.fileuploader;

/**
 * One part of a multipart upload: a form field, or for PartType.File the path of the file to send.
 */
public class PartItem {
	private String keyName;
	private String value;
	private PartType partType;

	public PartItem(String keyName, String value, PartType partType) {
		this.keyName = keyName;
		this.value = value;
		this.partType = partType;
	}

	public String getKeyName() {
		return keyName;
	}

	public String getValue() {
		return value;
	}

	public PartType getPartType() {
		return partType;
	}
}
