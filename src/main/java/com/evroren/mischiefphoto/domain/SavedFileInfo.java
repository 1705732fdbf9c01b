package com.evroren.mischiefphoto.domain;

import java.io.Serializable;

/**
 * 已保存图片的信息
 */
public class SavedFileInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	private String time;

	private String size;

	private String localPath;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}
}
