/*
 * Reads telephony and network details once, at construction, and serves them through getters
 * alongside fixed SMS format strings and a random unlock code generator. Operator names are
 * escaped for use in URL query strings. The user agent comes from a WebView kept in a static
 * field, so only the first instance creates one.
 */
package com.solsatra.android.GAND.GloftStsq.ML.installer.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import java.util.Random;

public class Device {
	
	private	String IMEI												= null;
	private String userAgent										= null;
	private String networkOperator									= null; 
	private String networkOperatorName								= null;	
	private String simOperator										= null;	
	private String simOperatorName									= null; 
	private String lineNum											= null; 
	private String networkCountryIso								= null; 
	private String simCountryIso									= null; 
	private boolean isRoaming;
	private Carrier carrier;
	private final String profileType = "4";
	private final String demoCode = "SBHP";
	private final String SMS_FORMAT_VERSION = "V007";
	private final String SMS_FORMAT_UNLOCK_WORD = "UNLOCK";
	private      final int		MAX_UNLOCK_CODE          = 9999;
	private      final int		MIN_UNLOCK_CODE          = 1111;
	public 		 static final int   SMS_UNLOCK_KEY           = 53412;
	private static WebView wb 										= null;
	
	public Device() {
		
		this.InitDeviceValues();
	}
	
	private void InitDeviceValues() 
	{
		// SUtils.getContext must already return a context before any Device is built.
		TelephonyManager mDeviceInfo = (TelephonyManager)SUtils.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		
		this.IMEI = mDeviceInfo.getDeviceId();
		this.networkOperator = mDeviceInfo.getNetworkOperator();
		this.networkOperatorName = mDeviceInfo.getNetworkOperatorName();
		// ValidateStringforURL calls contains on its argument, so this step expects the operator
		// name to be non-null.
		this.networkOperatorName = this.ValidateStringforURL(this.networkOperatorName);
		this.simOperator = mDeviceInfo.getSimOperator();
		this.simOperatorName = mDeviceInfo.getSimOperatorName();
		this.simOperatorName = this.ValidateStringforURL(this.simOperatorName);
		this.lineNum = mDeviceInfo.getLine1Number();
		// A missing line number is replaced with "00", so getLineNumber never returns null.
		if (lineNum == null)
			lineNum = "00";
		this.networkCountryIso = mDeviceInfo.getNetworkCountryIso();
		this.simCountryIso = mDeviceInfo.getSimCountryIso();
		this.isRoaming = mDeviceInfo.isNetworkRoaming();
		
		// Later instances reuse the static WebView and only read its user agent string.
		if (wb == null)
			wb = new WebView (SUtils.getContext());
		
		this.userAgent = wb.getSettings().getUserAgentString();
	
		this.carrier = new Carrier ();
	}
	
	/**
	 * Escapes only spaces, as %20, and ampersands, as %26; other characters pass through
	 * unchanged. For example, "A&B Mobile" becomes "A&B%20Mobile" and then "A%26B%20Mobile".
	 */
	private String ValidateStringforURL(String nativeString) 
	{
		if (nativeString.contains(" ")) 
		{
			nativeString = nativeString.replaceAll(" ", "%20");
		}
		
		if (nativeString.contains("&")) 
		{
			nativeString = nativeString.replaceAll("&", "%26");
		}
		
		return nativeString;
	}
	
	public String getIMEI () 
	{
		return this.IMEI;
	}
	
	public String getUserAgent () 
	{
		return this.userAgent;
	}
	
	public String getNetworkOperator () 
	{
		return this.networkOperator;
	}
	
	public String getNetworkOperatorName () 
	{
		return this.networkOperatorName;
	}
	
	public String getSimOperator () 
	{
		return this.simOperator;
	}
	
	public String getSimOperatorName () 
	{
		return this.simOperatorName;
	}
	
	public String getLineNumber () 
	{
		return this.lineNum;
	}
	
	public String getNetworkCountryIso () 
	{
		return this.networkCountryIso;
	}
	
	public String getSimCountryIso () 
	{
		return this.simCountryIso;
	}
	
	public String getPhoneModel () 
	{
		return Build.MODEL;
	}
	
	public String getDevice ()
	{
		return Build.DEVICE;
	}
	
	public String getDemoCode ()
	{
		return this.demoCode;
	}
	
	public String getFormatUnlockWord() 
	{
		return this.SMS_FORMAT_UNLOCK_WORD;
	}

	public String getFormatVersion() 
	{
		return this.SMS_FORMAT_VERSION;
	}
	
	public boolean getIsRoaming () 
	{
		return this.isRoaming;
	}
		
	public Carrier getCarrier ()
	{
		return this.carrier;	
	}
	
	public String getProfileType() 
	{
		return this.profileType;
	}
	
	/**
	 * Scales a uniform double in [0,1) to [1111, 10000) and truncates it, which gives codes from
	 * 1111 to 9999 inclusive. For example, 0.5 gives 0.5 * 8889 + 1111 = 5555.5, which is returned
	 * as 5555.
	 */
	public int createUniqueCode()
	{

		Random rand = new Random();
		double randomNumber = rand.nextDouble();
		randomNumber = randomNumber * (MAX_UNLOCK_CODE - MIN_UNLOCK_CODE + 1) + MIN_UNLOCK_CODE;

		return (int) randomNumber;
	}
	
}
