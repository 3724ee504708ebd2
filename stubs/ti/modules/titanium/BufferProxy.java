/*
 * Stand-in for the script-app framework's BufferProxy: a script's byte buffer.
 */
package ti.modules.titanium;

import org.appcelerator.kroll.KrollProxy;

public class BufferProxy extends KrollProxy
{
	private final byte[] buffer;

	public BufferProxy(byte[] buffer)
	{
		this.buffer = buffer;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}
}
