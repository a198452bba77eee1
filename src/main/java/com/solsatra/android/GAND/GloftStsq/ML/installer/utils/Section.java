package com.solsatra.android.GAND.GloftStsq.ML.installer.utils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class Section implements Runnable,Defs
{
	
	HttpClient m_clientHTTP ;
	InputStream m_in ;
	FileOutputStream    m_out = null ;
	DataInputStream     m_DIStream;
	byte[][] m_temp = null;
	volatile long m_lReadsize =0 ;
	int m_iBytesToRead=0;			

	
	/**
	 * This is the link of the data
	 */
	String 	m_strDataLink ;
	String	m_strOutputPath ;
	
	/**
	 * Offset in the remote file from where this section is downloaded
	 */
	int      m_iStartOffset 	= 0 ;
	int 	m_iSectionID 	= 0 ;
	long	m_lSectionSize	= 0 ; 
	long	m_lMaxSectionSize	= 0 ; 
	long 	m_lFileSize = 0 ;
	
	volatile boolean m_isFinished= false ;
	volatile boolean m_isDisconnected = false ;
	
	
	/**
	 * Constructor -- starts a thread that downloads this section
	 * @param 	strDataLink 	the link of the resource that will be "read" in this section
	 * @param 	strOutputPath	the directory where the section file is written
	 * @param 	startOffset	the offset ( in bytes ) of this section in the resource
	 * @param 	sectionID	the id of this section, used in the name of the section file
	 * @param 	fileSize	the size of the whole resource
	 * @param 	maxSectionSize	the maximum size of this section
	 */
	public Section (String strDataLink , String strOutputPath, int startOffset , int sectionID , long fileSize ,  long maxSectionSize )
	{
		m_strDataLink	 = strDataLink ;
		m_strOutputPath	 = strOutputPath ;
		
		m_iStartOffset	 = startOffset ;
		m_iSectionID	 = sectionID ;
		m_lFileSize	 = fileSize ;
		m_lMaxSectionSize = maxSectionSize ;
		
		m_isFinished= false ;
		m_isDisconnected = false ;
		
		// The download starts on its own thread as soon as the object is built.
		Thread t = new Thread(this) ;
		t.start() ;

	}
	
	public void initialize() throws Exception  {
		String fullFileName = m_strOutputPath+"/"+SECTION_FILE_NAME; 
		File file = new File(fullFileName+m_iSectionID);
		long currentSize =0;
		int oldStartOffset =m_iStartOffset;
		if(!file.exists()  ){
			file.createNewFile(); 
			m_out = new FileOutputStream(fullFileName+m_iSectionID);
		}else{
			// resume: append to the existing section file
			m_out = new FileOutputStream(fullFileName+m_iSectionID,true);
			currentSize = file.length();
			// Resume point: for a 10000 byte file already on disk, the request starts 10000 bytes
			// further into the remote file.
			m_iStartOffset+= (int)currentSize;
		}
		
		m_lReadsize= currentSize;
		m_iBytesToRead=0;
		// Computed from the offset before resuming, so m_lSectionSize stays the full section
		// length and m_lReadsize counts bytes already on disk.
		long sectionLeft = (m_lFileSize-oldStartOffset);
		m_lSectionSize = sectionLeft <m_lMaxSectionSize ? sectionLeft : m_lMaxSectionSize ;
		// The section is treated as done only when the resumed offset reaches the end of the whole
		// resource.
		if(m_iStartOffset==m_lFileSize){
			m_isFinished=true ;
		}else{
			m_clientHTTP = new HttpClient() ;
			m_in = m_clientHTTP.getInputStream(m_strDataLink , m_iStartOffset, m_lSectionSize );
			m_DIStream = new DataInputStream(m_in);
		}
		
		m_temp = new byte[2][];
		m_temp[0] = new byte[BUFFER_SIZE];
		
		
	}
	
	/**
	 * Run -- stream all the data from this section and write them in the respective file
	 */
	public void run()
	{
		boolean isStreaming = false ;
		
		try  
		{
			initialize();
			if(!m_isFinished){
				// Each pass reads exactly one chunk with readFully, so a stream that ends early
				// throws and marks the section disconnected.
				while( m_lReadsize< m_lSectionSize)
				{
					// While the shared pause flag is set the thread spins here, yielding, and
					// reads nothing.
					if( Downloader.m_isPaused == true || isStreaming == true)
					{
						Thread.yield();
						continue;
					}
					
					long lLeft = (m_lSectionSize - m_lReadsize);
					// Worked example: with 150000 bytes left, two full 65536 byte chunks are read,
					// then one of 18928 bytes.
					m_iBytesToRead = lLeft > BUFFER_SIZE ? BUFFER_SIZE : (int)lLeft;
					if(m_iBytesToRead !=BUFFER_SIZE){
						// only the last chunk of a section is smaller than the buffer
						if(m_temp[1] ==null)m_temp[1] = new byte[m_iBytesToRead];
						m_DIStream.readFully(m_temp[1]) ;	
						m_out.write(m_temp[1]);
					}else{
						m_DIStream.readFully(m_temp[0]) ;
						m_out.write(m_temp[0]);
					}
					isStreaming = false ;
					
					m_lReadsize +=m_iBytesToRead ;
					
					DBG("Section "+m_iSectionID+": "+(m_lReadsize>>10)+" KB/"+(m_lSectionSize>>10)+" KB");
					
				}
				m_DIStream.close();
				m_in.close();
				
				m_temp = null ;
				
			
				m_isFinished =true;
			}
		}
		catch (Exception e)
		{
			// Any failure leaves m_isFinished false, which isUncompleted reports so the section
			// can be restarted and resumed from its file.
			m_isDisconnected = true ;
			
			m_temp = null ;
			e.printStackTrace() ;
			
		}
		finally
		{
			// the section file is closed however the section ends
			try
			{
				if (m_out != null)
					m_out.close();
			}
			catch (Exception e)
			{
				e.printStackTrace() ;
			}
		}

	}
	
	public boolean isFinished() {
		return m_isFinished;
	}

	
	public long getSize() {
		return m_lReadsize;
	}
	
	public boolean isUncompleted() {
		if(m_isFinished==false && m_isDisconnected ==true)
			return true;
		else
			return false;
	}
	
	public static final void DBG(String msg) {
		GLDebug.debugMessage(GLDebug.LOG_DEBUG, "GameInstaller", msg);
	}

}
