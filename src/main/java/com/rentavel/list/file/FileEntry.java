package com.rentavel.list.file;

import com.rentavel.list.Entry;

import java.io.File;

public class FileEntry extends Entry {

	static private final String URI_PREFIX = "file://";
	private final String fileName;
	private final File file;
	
	public FileEntry(File file) {
		super(URI_PREFIX + file.getAbsolutePath());
		fileName = file.getName();
		this.file = file;
	}

	@Override
	public String getTitle() {
		return fileName;
	}

	public String absolutePath() {
		return file.getAbsolutePath();
	}

	public String getParent() {
		return file.getParent();
	}
	
	public File getFile(){
		return file;
	}
	
	@Override
	public boolean isDirectory() {
		// Asked of the file system on each call, unlike the title, which is fixed at construction.
		return file.isDirectory();
	}
}
