/*
 * Holds one immutable link entry: a URI, optional codec, audio, resolution, subtitle and video
 * attributes, a maximum bandwidth and a program id. Equality and hash code use only the URI,
 * program id and bandwidth, so entries that differ only in the optional attributes are equal.
 */
package com.dortelix.sdk.playback;

public final class Seek implements Link {

    private final String uri;
    private final String codecs;
    private final String audio;
    private final String resolution;
    private final String subtitles;
    private final String video;
    /**
     * Unlike the other fields, maxBandwidth is visible within the package.
     */
    final int maxBandwidth;
    private final int programId;

	Seek(
    		   final String uri, 
    		   final String codecs, 
    		   final String audio,
    		   final String resolution,
    		   final String subtitles,
    		   final String video,
    		   final int maxBandwidth, 
    		   final int programId){
    	this.uri = uri;
    	this.codecs = codecs;
    	this.audio = audio;
    	this.resolution = resolution;
    	this.subtitles = subtitles;
    	this.video = video;
    	this.maxBandwidth = maxBandwidth;
    	this.programId = programId;
    }
    
    @Override
	public final String getUri() {
    	return uri;
    }

    @Override
	public final String toString() {
    	final StringBuilder text = new StringBuilder();
    	text.append(getClass().getSimpleName());
    	text.append(":uri:"+uri);
    	// Null attributes are left out, so an entry with only a URI prints as
    	// Seek:uri:u,maxBandwidth:5,programId:1.
    	if (codecs != null) text.append(",codecs:" + codecs);
    	if (audio != null) text.append(",audio:" + audio);
    	if (resolution != null) text.append(",resolution:" + resolution);
    	if (subtitles != null) text.append(",subs:" + subtitles);
    	if (video != null) text.append(",video:" + video);
    	text.append(",maxBandwidth:"+maxBandwidth);
    	text.append(",programId:"+programId);
    	return text.toString();
    }

    @Override
	public final boolean equals(final Object obj) {
    	if (obj instanceof Seek) {
    		final Seek other = (Seek) obj;
    		return uri.equals(other.uri) &&
    		programId == other.programId && maxBandwidth == other.maxBandwidth;
    	}
    	return false;
    }     

    @Override
	public final int hashCode() {
    	// Combines the same three fields that equals compares, each step multiplying by 31, so
    	// equal entries get equal hashes.
    	int result = uri == null ? 0 : uri.hashCode();
    	result = 31 * result + programId;
    	result = 31 * result + maxBandwidth;
    	return result;
    }
}
