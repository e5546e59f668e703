package com.drataza.cinexplayer.subtitles;

/**
 * A character set a subtitle file can be read in: the name shown to the user, the Java charset
 * name, and a sample of the file decoded with it for the encoding chooser.
 */
public class Encoding {
	private final String name;
	private final String code;
	private String sample;

	public Encoding(String name, String code) {
		super();
		this.name = name;
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}

	public String getSample() {
		return sample;
	}

	public void setSample(String sample) {
		this.sample = sample;
	}

	@Override
	public String toString() {
		return "Encoding [name=" + name + ", code=" + code + "]";
	}
}
