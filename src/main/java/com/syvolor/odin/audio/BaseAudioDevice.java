package com.syvolor.odin.audio;

import com.syvolor.odin.App;
import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.FileStream;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Keeps a map from file name (without extension) to buffer id. Subclasses load buffers and record
 * them with mapBuffer.
 */
public abstract class BaseAudioDevice implements AudioDevice
{
	protected App m_App;
	protected Hashtable m_MapBuffers;
	

	public BaseAudioDevice(App app)
	{
		m_App = app;
		m_MapBuffers = new Hashtable();
	}
	
	// Adds a mapping from file name to buffer id
	protected void mapBuffer(String fileName,int idBuffer)
	{
		// The key is the text before the first '.', so "hit.wav" is stored as "hit". Names sharing
		// that stem overwrite each other. A name with no '.' makes substring throw.
		String name = fileName.substring(0,fileName.indexOf('.'));
		m_MapBuffers.put(name,new Integer(idBuffer));
	}
	
	// Loads the buffers specified in the manifest file
	public void loadAudioManifest(int rootType,String manifestName)
	{
		FileStream fin = null;
		try
		{
			fin = m_App.getFileSystem().openFileRead(rootType,manifestName);
			// Manifest layout: an S32 count followed by that many strings. A count of zero or less
			// loads nothing.
			BinaryReader r = new BinaryReader(fin);
			
			// Read the number of entries from the file
			int numFiles = r.readS32();
			
			// Read the file names from the file and load in the buffers 
			for (int index=0; index<numFiles; index++)
			{
				String fileName = r.readString();
				loadBuffer(fileName);
			}
		}
		catch (FileNotFoundException e)
		{
			// Failures are rethrown unchecked and carry the manifest name.
			throw new RuntimeException("BaseAudioDevice.loadAudioManifest: not found [" + manifestName + "]",e);
		}
		catch (IOException e)
		{
			throw new RuntimeException("BaseAudioDevice.loadAudioManifest: error loading [" + manifestName + "]",e);
		}
		finally
		{
			if (fin!=null)
			{
				try
				{
					// A failed close is ignored so it cannot hide the first exception.
					fin.close();
				}
				catch (IOException e)
				{}
			}
		}
	}
	
	// Get the buffer id for the specified name
	public int getBuffer(String name)
	{
		// A null or unknown name returns -1.
		if (name!=null)
		{
			Integer i = (Integer)m_MapBuffers.get(name);
			if (i!=null)
			{
				return i.intValue();
			}
		}
		
		return -1;
	}
}
