package com.drataza.lvmediaplayer;

public final class ForegroundAttributes extends CharAttributes {
	
	/**
	 * Cea 608 - Style attributes of the text
	 */
	private byte  fontStyle;

	/**
	 * style may combine several FontStyle flags from LVSubtitleCharAttributes.
	 */
	public ForegroundAttributes(byte displayC608, int color, byte style) {
		super(displayC608, color);
		this.fontStyle = style;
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
	 * @return the style of the text
	 */
	public final byte getFontStyle() {
		return fontStyle;
	}
}
