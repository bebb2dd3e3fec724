/*
 * Save-game header record written and read in one fixed order: version, mission, level and date
 * strings, then a length-prefixed image byte array.
 */
package com.syvolor.tanks;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;

import java.io.IOException;

public final class SaveGameHeader {
	
	public static final int TEXTURE_DIM = 256;
	
	public int version;
	public String missionName;
	public String levelName;
	public String dateString;
	public byte [] imageBuffer;
	
	public void save(final BinaryWriter memFile) throws IOException {
		memFile.writeInt(version);
		memFile.writeString(missionName);
		memFile.writeString(levelName);
		memFile.writeString(dateString);
		
		if (imageBuffer == null) {
			// A null image is written as length 0, so load gives back an empty array rather than
			// null.
			memFile.writeInt(0);
		} else {
			memFile.writeInt(imageBuffer.length);
			memFile.write(imageBuffer);
		}
	}

	public void load(final BinaryReader memFile) throws IOException {
		version = memFile.readInt();
		missionName = memFile.readString();
		levelName = memFile.readString();
		dateString = memFile.readString();
		// The length comes from the stream and sizes the array that read then fills.
		int cbImage = memFile.readInt();
		imageBuffer = new byte[cbImage];
		memFile.read(imageBuffer);
	}

}
