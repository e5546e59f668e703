package com.drataza.lvmediaplayer;

/**
 * Adds the transparency level. Color and display mode come unchanged from CharAttributes.
 */
public final class BackgroundAttributes extends CharAttributes {
	
	/**
	 * Transparency attribute of the text background
	 */
	private char  transparencyLevel;

	public BackgroundAttributes(byte displayC608, int background, char transparency) {
		super(displayC608, background);
		transparencyLevel = transparency;
	}

	/*
	 * @return the color of the text
	 */
	public final int getColor() {
		return super.getColor();
	}
	
	/*
	 * @return the display mode of the text
	 */
	public final byte getDisplayMode() {
		return super.getDisplayMode();
	}
	
	/*
	 * @return the transparency level of the text's background
	 */
	public final char getTransparencyLevel() {
		return transparencyLevel;
	}
}
