/*
 * Base for file-backed streams; it adds a chunked copyTo on top of the Stream methods that
 * subclasses supply.
 */
package com.syvolor.odin.io;

import java.io.IOException;

public abstract class FileStream implements Stream {
	public abstract Object getFileDescriptor();
	public abstract String getFileName();
	
	public int copyTo(Stream dst) throws UnsupportedOperationException,IOException {
		byte[] copyBuffer = new byte[4096];
		int cbCopied = 0;
		int cbRead;
		
		// When both sides can seek and dst can grow, dst is first sized to hold the source bytes
		// still unread, so the copy doesn't resize it repeatedly.
		if(canSeek() && dst.canSeek() && dst.canResize() && dst.getLength() < dst.getPosition() + getLength() - getPosition()) {
			dst.setLength(dst.getPosition() + getLength() - getPosition());
		}
		
		for(;;) {
			cbRead = read(copyBuffer, 0, 4096);
			if(cbRead == -1) break;
			dst.write(copyBuffer, 0, cbRead);
			cbCopied += cbRead;
		}
		
		return cbCopied;
	}

}
