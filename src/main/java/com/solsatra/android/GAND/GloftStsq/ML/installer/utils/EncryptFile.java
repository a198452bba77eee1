/*
 * Encrypts byte arrays into one file and decrypts them back with AES, using a key generated from a
 * SecureRandom seeded with the file name. Each write opens a new output stream, which replaces the
 * file's contents, and each read opens a new input stream from the start of the file. Open only
 * builds the File object and is called lazily by the first read or write.
 */
package com.solsatra.android.GAND.GloftStsq.ML.installer.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 *  Class for encrypting & decrypting files
 */
public class EncryptFile  {
 
    private final String ALGORITHM = "AES";
    SecretKeySpec mKey;
    Cipher mInCipher;
    Cipher mOutCipher;
    String mFilename;
    File mFile;
    CipherOutputStream mOut;
    CipherInputStream mIn;
    
    public EncryptFile (String filename) {
   
    	mFilename = filename;
        // Generate a key based on the filename as a seed
        try 
        {
			mKey = new SecretKeySpec(getRawKey(filename.getBytes()), ALGORITHM);
	
			// Set up the encryption objects
			mOutCipher = Cipher.getInstance(ALGORITHM);
			mOutCipher.init(Cipher.ENCRYPT_MODE, mKey);
	        
	        mInCipher = Cipher.getInstance(ALGORITHM);
	        mInCipher.init(Cipher.DECRYPT_MODE, mKey);
	        
        }
        catch (Exception e) 
        {
			// Setup failures are only printed; the object is still constructed, with only the
			// fields set before the exception.
			e.printStackTrace();
		}
    }
    
    /**
     * Seeds SHA1PRNG with the given bytes before its first use, lets a 128-bit AES KeyGenerator
     * draw a key from it and returns the encoded key bytes.
     */
    private byte[] getRawKey(byte[] seed) throws Exception 
    {
        KeyGenerator kgen = KeyGenerator.getInstance(ALGORITHM);
        SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
        sr.setSeed(seed);
        kgen.init(128, sr);
        SecretKey skey = kgen.generateKey();
        byte[] raw = skey.getEncoded();
        return raw;
    }
    
    public void Open() 
    {
    	mFile = new File(mFilename);
    }

    
    
    public void close () 
    {
		
	}

	public void write (byte[] data) throws FileNotFoundException, IOException 
	{
		if (mFile == null) {
	    	Open();
	    }
        FileOutputStream os = new FileOutputStream(mFile);
        mOut = new CipherOutputStream(os, mOutCipher);
        mOut.write(data);
        mOut.flush();
        // Closing the CipherOutputStream writes the final padded block and closes the file stream
        // under it.
        mOut.close();
    }
	
    public void write (byte[] data, int offset, int length) throws FileNotFoundException, IOException 
	{
    	if (mFile == null) {
	    	Open();
	    }
        FileOutputStream os = new FileOutputStream(mFile);
        mOut = new CipherOutputStream(os, mOutCipher);
        mOut.write(data, offset, length);
        mOut.flush();
        mOut.close();
    }
    
    public int read (byte[] b, int offset, int length) throws FileNotFoundException, IOException 
    {		
		if (mFile == null) {
	    	Open();
	    }
        FileInputStream is = new FileInputStream(mFile);
        mIn = new CipherInputStream(is, mInCipher);
        // A single read may return fewer than length bytes; the count, or -1 at the end of the
        // data, is returned.
        int res = mIn.read(b, offset, length);
        mIn.close();

        return res;
	}
    
	public int read (byte[] b) throws FileNotFoundException, IOException
    {
		if (mFile == null) {
	    	Open();
	    }
		
		FileInputStream is = new FileInputStream(mFile);
        mIn = new CipherInputStream(is, mInCipher);
        int res = mIn.read(b);
        mIn.close();
        
        return res;
	}
    
    
}
