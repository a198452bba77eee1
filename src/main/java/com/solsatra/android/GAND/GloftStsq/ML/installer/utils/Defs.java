/*
 * Shared constants for the sectioned downloader: how many sections there are, the buffer size, a
 * per-section timeout, and the names of the part files and the joined file.
 */
package com.solsatra.android.GAND.GloftStsq.ML.installer.utils;

public interface Defs 
{
	public static final int MAX_SECTIONS		=	8; 
    public static final int BUFFER_SIZE			=	0x10000; // 65536
    public static final int SECTION_TIMEOUT		=	15000;
    public static final String JOINED_FILE_NAME	=	"joinedFile.zip";
    public static final String SECTION_FILE_NAME=	"section.";

}
