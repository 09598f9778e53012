/*
 * Checked exception carrying either a message or a file size; the size stays zero when built from
 * a message.
 */
package com.alrevel.mobilemeter;

public class FileSizeException extends Exception
{
	
	private static final long serialVersionUID = 1L;
	private long _fileSize;
	
	public FileSizeException(String message)
	{
		super(message);
	}
	
	public FileSizeException(long filesize)
	{
		_fileSize = filesize;
	}
	
	public long getFileSize()
	{
		return _fileSize;
	}
}
