package com.drataza.lvmediaplayer;

/* An object of type LVSubtitleCharAttributes stores the display and styles attributes of a subtitle character.
*/
public class LVSubtitleCharAttributes {
	//
	// Settings values
	//
	public static final char	Transparency_None	= '\0';		// Background opaque, foreground opaque
	/**
	 * Octal escapes: '\200' is 128 and '\377' is 255, so levels run from 0 to 255.
	 */
	public static final char	Transparency_Medium	= '\200';	// Background semi-transparent, foreground opaque
	public static final char	Transparency_Full	= '\377';	// Background transparent, foreground transparent
	
	//
	// Cea 608 - Display
	//
	public static final byte	DisplayMode_Caption_Off			= (byte) 0x0;
	/**
	 * Display modes are single values, not flags.
	 */
	public static final byte	DisplayMode_Caption_On			= (byte) 0x1;
	public static final byte	DisplayMode_Caption_On_Flash	= (byte) 0x2;
	
	//
	// Cea 608 - Styles
	//
	public static final byte	FontStyle_None			= (byte) 0x0;
	/**
	 * Styles are bit flags and can be combined, e.g. Underline | Bold = 0x5.
	 */
	public static final byte	FontStyle_Underline		= (byte) 0x1;
	public static final byte	FontStyle_Italic		= (byte) 0x2;
	public static final byte	FontStyle_Bold			= (byte) 0x4;
	public static final byte	FontStyle_Strikethrough	= (byte) 0x8;
	
	
	
	/**
	 * Foreground attributes (display and styles)
	 */
	private ForegroundAttributes  	foreground;

	/**
	 * Background attributes (display and transparency)
	 */
	private BackgroundAttributes  	background;
	
	/**
	 * Foreground and background are built once here; both setters below leave them unchanged.
	 */
	public LVSubtitleCharAttributes (byte foregroundDisplay, int foregroundColor, byte foregroundFontStyle,
										byte backgroundDisplay, int backgroundColor, char backgroundTransparencyLevel) {
		foreground = new ForegroundAttributes (foregroundDisplay, foregroundColor, foregroundFontStyle);
		background = new BackgroundAttributes (backgroundDisplay, backgroundColor, backgroundTransparencyLevel);
	}
	
	/*
	 * @return the color of the text's background
	 */
	public int getBackgoundColor() {
		return background.getColor();
	}
	
	/*
	 * @return the display mode of the background of the text
	 */
	public byte getBackgoundDisplayMode() {
		return background.getDisplayMode();
	}

	/*
	 * @return the Transparency Level of the text's background
	 */
	public char getBackgoundTransparencyLevel() {
		return background.getTransparencyLevel();
	}
	
	/*
	 * @return the color of the text
	 */
	public int getForegroundColor() {
		return foreground.getColor();
	}
	
	/*
	 * @return the display mode of the text
	 */
	public byte getForegroundDisplayMode() {
		return foreground.getDisplayMode();
	}

	/*
	 * @return the style of the text
	 */
	public byte getForegroundFontStyle() {
		return foreground.getFontStyle();
	}

	/* ***********************************************************************/
	
	/**
	 * Not implemented: the background attributes are left unchanged.
	 */
	public void setCharBackgroundAttributes(byte displayMode, int color, char transparencyLevel) {
	}
	
	/**
	 * Not implemented: the foreground attributes are left unchanged.
	 */
	public void setCharForegroundAttributes(byte displayMode, int color, byte style) {
	}
}
