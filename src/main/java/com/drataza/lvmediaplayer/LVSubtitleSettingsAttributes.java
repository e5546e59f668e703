package com.drataza.lvmediaplayer;

/* An object of type LVSubtitleSettingsAttributes stores the display settings of a subtitle.
*/
public class LVSubtitleSettingsAttributes {
	//
	// Vertical types
	//
	public static final int VerticalTypeHorizontal	= 0x00; // Means that the text is horizontal
	/**
	 * Values returned by getVerticalType.
	 */
	public static final int VerticalTypeVertical_LR	= 0x01; // Means that the text vertical growing left and right
	public static final int VerticalTypeVertical_RL	= 0x02; // Means that the text vertical growing right and left
	
	//
	// Align types
	//
	public static final int AlignStart  	= 0; 
	/**
	 * In WebVTT, start and end follow the text direction, while left and right are fixed sides.
	 */
	public static final int AlignMiddle  	= 1;
	public static final int AlignEnd   		= 2;
	public static final int AlignLeft  		= 3;
	public static final int AlignRight  	= 4;
	
	
	/**
	 * Vertical type
	 */
	private int  verticalType;
	
	/**
	 * Line attribute
	 */
	private int  line;

	/**
	 * Specifies whether the line must be snapped to a line (row) or not.
	 * true means that the line must be snapped to a line (row), false otherwise.
	 */
	private boolean snapToLine;

	/**
	 * Position attribute
	 */
	private int  position;

	/**
	 * Size attribute
	 */
	private int  size;

	/**
	 * Align type attribute
	 */
	private int  alignType;
	
	
	/**
	 * Values are stored as given without range checks. No setters exist, so the object is fixed
	 * after construction.
	 */
	public LVSubtitleSettingsAttributes (int _verticalType, int lineValue, boolean snap_to_line, int positionValue, int sizeValue, int alignTypeValue) {
		verticalType = _verticalType;
		line = lineValue;
		snapToLine = snap_to_line;
		position = positionValue;
		size = sizeValue;
		alignType = alignTypeValue;
	}
	
	/*
	 * @return the configuration of the subtitle for vertical orientation (right-to-left or left-to-right)
	 */
	public int getVerticalType()
	{
		return verticalType;
	}
	
	/*
	 * @return the line attribute of the subtitle
	 */
	public int getLine()
	{
		// In WebVTT, snapToLine true makes line a line number; false makes it a percentage.
		return line;
	}
	
	/*
	 * @return true if the subtitle must be snapped to a line, else false if there is no such rule
	 */
	public boolean getSnapToLine()
	{
		return snapToLine;
	}
	
	/**
	 * @return Returns the position attribute defining a proportion of the video width to apply to all the text.
	 */
	public int getPosition() {
		// In WebVTT, position and size are percentages of the video.
		return position;
	}
	
	/**
	 * @return Returns the size attribute indicating the size of the subtitle cue box as a proportion of the overall video size.
	 */
	public int getSize() {
		return size;
	}
	
	/**
	 * @return Returns the align type attribute indicting how the subtitle lines should be aligned
	 */
	public int getAlignType() {
		return alignType;
	}
}
