package com.solsatra.android.GAND.GloftStsq.ML.installer.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Joins the downloaded sections, in order, into the one file that the installer unpacks.
 */
public class JoinFiles implements Defs {

	/**
	 * Appends path/section.0 ... path/section.(sections-1) to path/joinedFile.zip and removes
	 * each section file once it is copied.
	 */
	public static void join(String path, long fileSize, int sections) {
		byte[] buffer = new byte[BUFFER_SIZE];
		try {
			FileOutputStream out = new FileOutputStream(path + '/' + JOINED_FILE_NAME);
			for (int i = 0; i < sections; i++) {
				// Sections are read in index order, so the joined file is their plain
				// concatenation.
				File section = new File(path + '/' + SECTION_FILE_NAME + i);
				FileInputStream in = new FileInputStream(section);
				int read;
				while ((read = in.read(buffer)) > 0)
					out.write(buffer, 0, read);
				in.close();
				// An exception stops the loop and is only logged: the joined file stays partial
				// and later sections stay on disk.
				section.delete();
			}
			out.close();
			// fileSize is only logged; the joined length is never checked against it.
			DBG("Joined " + sections + " sections, " + fileSize + " bytes");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final void DBG(String msg) {
		GLDebug.debugMessage(GLDebug.LOG_DEBUG, "GameInstaller", msg);
	}
}
