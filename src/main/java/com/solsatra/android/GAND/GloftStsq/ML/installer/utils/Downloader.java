/*
 * Splits one remote file into MAX_SECTIONS byte ranges, downloads each range through a Section and
 * joins the parts when all are done. The constructor asks HttpClient for the file size. start
 * creates the sections at successive offsets, and update must be polled until every section
 * reports finished, after which JoinFiles builds the output. The pause flag is static, so it is
 * shared by all instances.
 */
package com.solsatra.android.GAND.GloftStsq.ML.installer.utils;

public class Downloader implements Defs	 {
	
	public boolean m_isDownloadCompleted, m_isDownloadFailed;
	public static volatile boolean m_isPaused;
	
	public String m_strDataLink, m_strOutputPath;
	
	public long m_lFileSize, m_lMaxSectionSize;
	
	Section m_pSections[];
	
	public Downloader (String dataLink, String savePath) {
		
		m_strDataLink = "";
		m_strOutputPath = "";
		m_lFileSize = 0;
		m_lMaxSectionSize = 0;
		m_pSections = new Section[MAX_SECTIONS];
			
		m_strDataLink = dataLink;
		m_strOutputPath = savePath;
			
		
		try {
			initialize();
		} catch (Exception e) {
			DBG("Initialize error!");
			e.printStackTrace();
			m_isDownloadFailed = true;
		}		
	}
	
	public void initialize () throws Exception {
				
		HttpClient clientHTTP = new HttpClient();
		m_lFileSize = clientHTTP.getFileSize(m_strDataLink);
		clientHTTP.close();
		// Adding 1 makes eight sections cover the whole file: a 100-byte file gives 100 / 8 + 1 =
		// 13, and 8 * 13 = 104, which is at least 100.
		m_lMaxSectionSize = (m_lFileSize / MAX_SECTIONS + 1);
		m_isDownloadCompleted = false;
		m_isPaused = false;
	
		DBG("FileSize=" + m_lFileSize);
		DBG("SectionSize=" + m_lMaxSectionSize);
	}
	public String getOutputFileName() {
		return m_strOutputPath + '/' + JOINED_FILE_NAME;
	}
	public void start () {
		
		if (m_isDownloadFailed)
			return;
		
		int offset = 0;
		
		for (int i = 0; i < MAX_SECTIONS; i++) {
			try {
				m_pSections[i] = new Section(m_strDataLink, m_strOutputPath, offset, i, m_lFileSize, m_lMaxSectionSize);
				offset += m_lMaxSectionSize;
			} catch (Exception e) {
				e.printStackTrace();
				m_isDownloadFailed = true;
				return;
			} 
		}
	}

	public void update () {
		
		for (int i = 0; i < MAX_SECTIONS; i++) {
			// One failed section marks the whole download failed; any unfinished section ends this
			// pass without joining.
			if (m_pSections[i].isUncompleted()) {
				m_isDownloadFailed = true;
				return;
			
			}  else if (m_pSections[i].isFinished() == false) {
				return;
			}
		}
		
		m_isDownloadCompleted = true;
		DBG("Downloading completed!");
		
		JoinFiles.join(m_strOutputPath, m_lFileSize, MAX_SECTIONS);
		DBG("Join sections completed!");
	}
	public long getDownloadedSize() {
		long totalSize = 0;
		// The sections exist only after start has run, so this method and update expect start to
		// have been called.
		for (int i=0; i<MAX_SECTIONS;i++)
			totalSize += m_pSections[i].getSize();
		
		return totalSize;
	}
	public long getFileSize() {
		return m_lFileSize;
	}
	public void pause ()
	{
		m_isPaused = true;
	}
	public void resume ()
	{
		m_isPaused = false;
	}
	public final void  DBG(String msg) {		
		GLDebug.debugMessage(GLDebug.LOG_DEBUG, "GameInstaller", msg);
	}
}
