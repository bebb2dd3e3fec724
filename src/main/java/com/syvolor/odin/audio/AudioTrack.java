/*
 * One track, given by its file name and whether it is a resource.
 */
package com.syvolor.odin.audio;

public interface AudioTrack
{
	public String getFileName();
	public boolean isResource();
}
