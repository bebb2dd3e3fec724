package com.syvolor.odin.android.io;

import android.content.Context;
import android.os.Environment;

import com.syvolor.odin.android.AndroidApp;
import com.syvolor.odin.io.FileRoot;
import com.syvolor.odin.io.FileStream;
import com.syvolor.odin.io.FileSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Roots: FileRoot.TYPE_RESOURCE is the APK assets (read-only), TYPE_APP_STORE the app's private
 * files (openFileInput, openFileOutput, deleteFile) and TYPE_SDCARD the external storage
 * directory. Any other root throws IllegalArgumentException. A missing file throws
 * FileNotFoundException; writes create or truncate.
 */
public class AndroidFileSystem extends FileSystem {
	private AndroidApp m_App;
	
	public AndroidFileSystem(AndroidApp app) {
		m_App = app;
	}
	
	@Override
	public boolean fileExists(int rootType, String fileName) throws IllegalArgumentException {
		String path = toPath(rootType, fileName);
		switch(rootType) {
			case FileRoot.TYPE_RESOURCE:
				try {
					m_App.getAssets().open(path).close();
					return true;
				} catch(IOException e) {
					return false;
				}
			case FileRoot.TYPE_APP_STORE:
				return m_App.getFileStreamPath(path).exists();
			default:
				return new File(Environment.getExternalStorageDirectory(), path).exists();
		}
	}
	
	@Override
	public FileStream openFileRead(int rootType, String fileName) throws FileNotFoundException, IllegalArgumentException {
		String path = toPath(rootType, fileName);
		InputStream in;
		switch(rootType) {
			case FileRoot.TYPE_RESOURCE:
				try {
					in = m_App.getAssets().open(path);
				} catch(FileNotFoundException e) {
					throw e;
				} catch(IOException e) {
					// The superclass only allows FileNotFoundException.
					FileNotFoundException fnf = new FileNotFoundException(path);
					fnf.initCause(e);
					throw fnf;
				}
				break;
			case FileRoot.TYPE_APP_STORE:
				in = m_App.openFileInput(path);
				break;
			default:
				in = new FileInputStream(new File(Environment.getExternalStorageDirectory(), path));
				break;
		}
		return new AndroidFileStream(path, in);
	}
	
	/**
	 * Throws IllegalArgumentException for TYPE_RESOURCE, which is read-only.
	 */
	@Override
	public FileStream openFileWrite(int rootType, String fileName) throws FileNotFoundException, IllegalArgumentException {
		String path = toPath(rootType, fileName);
		switch(rootType) {
			case FileRoot.TYPE_RESOURCE:
				throw new IllegalArgumentException("AndroidFileSystem.openFileWrite: resources are read-only: " + path);
			case FileRoot.TYPE_APP_STORE:
				return new AndroidFileStream(path, m_App.openFileOutput(path, Context.MODE_PRIVATE));
			default:
				return new AndroidFileStream(path, new FileOutputStream(new File(Environment.getExternalStorageDirectory(), path)));
		}
	}
	
	/**
	 * Returns false when there was no such file. Throws IllegalArgumentException for
	 * TYPE_RESOURCE, which is read-only.
	 */
	@Override
	public boolean removeFile(int rootType, String fileName) throws SecurityException, FileNotFoundException, IllegalArgumentException {
		String path = toPath(rootType, fileName);
		switch(rootType) {
			case FileRoot.TYPE_RESOURCE:
				throw new IllegalArgumentException("AndroidFileSystem.removeFile: resources are read-only: " + path);
			case FileRoot.TYPE_APP_STORE:
				return m_App.deleteFile(path);
			default:
				return new File(Environment.getExternalStorageDirectory(), path).delete();
		}
	}
	
	/**
	 * Checks the root and the name, and strips the root's prefix: FileSystem's String overloads
	 * pass FileRoot.getPath(), which keeps it ("store:a" arrives as "store:a").
	 */
	private static String toPath(int rootType, String fileName) throws IllegalArgumentException {
		String prefix = FileRoot.toPrefix(rootType);
		if(prefix == null) {
			throw new IllegalArgumentException("AndroidFileSystem: invalid root " + rootType + " for " + fileName);
		}
		if(fileName == null) {
			throw new IllegalArgumentException("AndroidFileSystem: null file name");
		}
		return fileName.startsWith(prefix) ? fileName.substring(prefix.length()) : fileName;
	}
}
