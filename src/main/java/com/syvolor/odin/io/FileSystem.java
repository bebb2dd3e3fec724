/*
 * Abstract file access keyed by a root type and a path. Each String overload parses the full name
 * with FileRoot and forwards its type and path to the matching abstract overload, which subclasses
 * implement.
 */
package com.syvolor.odin.io;

import java.io.FileNotFoundException;

public abstract class FileSystem {
	public abstract boolean fileExists(int rootType,String fileName) throws IllegalArgumentException;

	public boolean fileExists(String fileName) throws IllegalArgumentException {
		FileRoot root = new FileRoot(fileName);
		// TYPE_INVALID is forwarded unchanged; how it is handled is up to the subclass, whose
		// signature allows IllegalArgumentException.
		int rootType = root.getType();
		return fileExists(rootType, root.getPath());
	}
	
	public abstract FileStream openFileRead(int rootType,String fileName) throws FileNotFoundException,IllegalArgumentException;

	public FileStream openFileRead(String fileName) throws FileNotFoundException,IllegalArgumentException {
		FileRoot root = new FileRoot(fileName);
		int rootType = root.getType();
		return openFileRead(rootType, root.getPath());
	}

	public abstract FileStream openFileWrite(int rootType,String fileName) throws FileNotFoundException,IllegalArgumentException;

	public FileStream openFileWrite(String fileName) throws FileNotFoundException,IllegalArgumentException {
		FileRoot root = new FileRoot(fileName);
		int rootType = root.getType();
		return openFileWrite(rootType, root.getPath());
	}
	
	public abstract boolean removeFile(int rootType,String fileName) throws SecurityException,FileNotFoundException,IllegalArgumentException;

	public boolean removeFile(String fileName) throws SecurityException,FileNotFoundException,IllegalArgumentException {
		FileRoot root = new FileRoot(fileName);
		int rootType = root.getType();
		return removeFile(rootType, root.getPath());
	}
}
