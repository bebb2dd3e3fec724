/*
 * String helpers that take a file name apart without touching the file system.
 */
package com.syvolor.odin.io;

public class FileUtils {
	public static String getBaseName(String fileName) {
		// Both separators are stripped in turn, then everything from the last dot, so
		// "dir\sub/b.tar.gz" gives "b.tar".
		int index = fileName.lastIndexOf('\\');
		if(index >= 0) {
			fileName = fileName.substring(index+1);
		}
		index = fileName.lastIndexOf('/');
		if(index >= 0) {
			fileName = fileName.substring(index+1);
		}
		index = fileName.lastIndexOf('.');
		return (index >= 0) ? fileName.substring(0,index) : fileName;
	}
	
	public static String getExtension(String fileName) {
		int index = fileName.lastIndexOf('.');
		// The extension keeps its dot, as in ".png"; a name with no dot gives null.
		return (index >= 0) ? fileName.substring(index) : null;
	}
}
