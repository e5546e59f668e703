/*
 * Holds one subtitle's text with optional per-character CEA-608 attributes and WebVTT settings. It
 * renders the text either as HTML or as plain text with its spacing kept. Type and format are the
 * byte codes declared below, and the text can be replaced from a string or decoded from raw bytes
 * in a named charset.
 */
package com.drataza.lvmediaplayer;

import android.text.Html;

import java.io.UnsupportedEncodingException;

/**
 * The Class LVSubtitle.
 */
public class LVSubtitle {

    
    public static final byte Type_Unknown = (byte) 0x00;
    public static final byte Type_SUB_FILE = (byte) 0x01;
    public static final byte Type_CC_CEA608 = (byte) 0x02;
    public static final byte Type_WEBVTT = (byte) 0x03;

    /**
     * Format_Unknown
     */
    public static final byte Format_Unknown = (byte) 0x00;
    /**
     * Format_ASCII
     */
    public static final byte Format_ASCII = (byte) 0x01;
    /**
     * Format_UTF8
     */
    public static final byte Format_UTF8 = (byte) 0x02;
    /**
     * Format_UTF16
     */
    public static final byte Format_UTF16 = (byte) 0x03;

	private static final String TAG = "LVSubtitle";

	private int mSubType;
	private int mSubtitleFormat;
    private String mText;
    private byte[] mRAWText;

    private LVSubtitleSettingsAttributes mSubSettingsAttributes;
    private LVSubtitleCharAttributes[] mSubCharArrayAttributes;
    
    private boolean mbMustBeDisplayed;

	public LVSubtitle(String txt) {
		mText = txt;
		mSubType = Type_Unknown;
		mSubtitleFormat = Format_Unknown;
		mSubCharArrayAttributes = null;
		mSubSettingsAttributes = null;
		mbMustBeDisplayed = false;
	}

	/**
	 * This constructor leaves mSubType at its default of 0 (Type_Unknown), so
	 * getSettingsAttributes returns null for objects built here; mbMustBeDisplayed stays false.
	 */
	public LVSubtitle(String subText, LVSubtitleCharAttributes[] charArrayAttributes, int subtitleFormat) {
		mText = subText;
		mSubtitleFormat = subtitleFormat;
		mSubCharArrayAttributes = charArrayAttributes;
		mSubSettingsAttributes = null;
	}
	
	//
	// Getters & Setters
	//
	
	public LVSubtitleCharAttributes[] getCharArrayAttributes()
	{
		return mSubCharArrayAttributes;
	}
	
	public int getFormat()
	{
		return mSubtitleFormat;
	}
	
	public byte[] getRAWText() {
        return mRAWText;
    }
	
	public LVSubtitleSettingsAttributes getSettingsAttributes()
	{
		// Return the attributes ONLY if it's WEB VTT format
		return mSubType == Type_WEBVTT ? mSubSettingsAttributes : null;
	}

	public String getText() {
		return mText;
	}
	
	public String getTextHtml()
	{
		String sHtmlTxt = "<p>";

        // Windows breaks are replaced first so that "\r\n" yields one <br> rather than two; for
        // example "a\r\nb" becomes "<p>a<br>b</p>".
        sHtmlTxt += (mText.replaceAll("\r\n", "<br>")).replaceAll("\n", "<br>").replaceAll("\r", "<br>")
                + "</p>";
        
        return sHtmlTxt;
	}
	
	public String getTextPlanned() {
		// Spaces become &nbsp; so that fromHtml does not collapse them, and the result is plain
		// text again: "a  b\nc" keeps both spaces, with the line break restored.
		String sHtmlTxt = mText.replace(" ", "&nbsp;").replace("\n", "<br />");

        return Html.fromHtml(sHtmlTxt).toString();
    }
	
	public int getType() {
		return mSubType;
	}
	
	public void setText(String mText) {
		this.mText = mText;
	}
	
	/**
	 * The parameter shadows the field, so only mText changes and getRAWText keeps its previous
	 * value; an unknown charset name throws UnsupportedEncodingException.
	 */
	public void setText (byte[] mRAWText, String sSubtitleEncoding) throws UnsupportedEncodingException {
		mText = new String(mRAWText, sSubtitleEncoding);
	}
}
