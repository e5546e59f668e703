package com.drataza.lvmediaplayer;

/* An object of type CharAttributes stores the display attributes for a subtitle character.
*/
public class CharAttributes {
	/**
	 * Cea 608 - Display
	 */
	private byte  displayMode;

	/**
	 * Color attributes of the text (background or not)
	 */
	private int  color;

	/**
	 * There are no setters, so the display mode and color are fixed at construction.
	 */
	public CharAttributes(byte displayC608, int color) {
		this.displayMode = displayC608;
		this.color = color;
	}
	
	/*
	 * @return the color of the text
	 */
	public int getColor() {
		return color;
	}
	
	/*
	 * @return the display mode of the text
	 */
	public byte getDisplayMode() {
		return displayMode;
	}
}
