/*
 * Holds one file's name, site, size and transfer flag, plus an FTT value that is set through
 * addFTT and used by compare for ascending order.
 */
package org.bralevo.common;

import java.util.Comparator;

public class FileInfo implements Comparator<FileInfo> {
	
	public String		filename			= null;
	public String		fileSite			= null;
	public long 		FTT 				= 0;
	public int			size				= 0;
	public boolean 		transfer 			= false;
	
	public FileInfo(String filename, String fileSite, int size) {
		
		this.filename = filename;
		this.fileSite = fileSite;
		this.size = size;
	}
	
	public void addFTT(long FTT) {
		
		this.FTT = FTT;
	}
	
	public FileInfo () {
		
	}

	public int compare(FileInfo o1, FileInfo o2) {
	
		// The long difference is cast to int; FTT 5 against 9 gives -4, so o1 sorts first.
		return (int) (o1.FTT - o2.FTT);
	}
}
