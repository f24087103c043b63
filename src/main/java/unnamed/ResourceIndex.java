package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class ResourceIndex
{
	private int entryCount;				// How many entries
	private String names[];				// Array of names (each entry)
	private byte  resourceIds[];		// Array of resource IDs (each entry)
	private short lengths[];			// Array of lengths (each entry)
	private int offsets[];				// Array of offsets (each entry)
	
	/**
	 * Constructor (loads the index).
	 */
	public ResourceIndex()
	{
		// Load the index
		this.loadIndex();
	}
	
	/**
	 * Loads the index.
	 */
	private void loadIndex()
	{
		try 
		{
			// Open the index stream
			DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/res0"));
			// Names longer than 256 bytes overflow this buffer.
			byte[] b = new byte[256];
			
			// Skip the leading short
			in.readShort();
			
			// Number of entries
			entryCount = in.readUnsignedByte();
			names = new String[entryCount];
			resourceIds = new byte[entryCount];
			lengths = new short[entryCount];
			offsets = new int[entryCount];
			
			for(int i=0;i<entryCount;i++) 
			{
				// Length of name
				int l = in.readUnsignedByte();
				in.readFully(b,0,l);
				names[i] = new String(b,0,l); 
				
				// Internal res ID  
				resourceIds[i] = (byte)in.readUnsignedByte();
				
				// Length of data
				lengths[i] = in.readShort();
				
				// Offset in archive
				offsets[i] = in.readInt();
			}

			in.close();
		} 
		catch (Exception e) 
		{
		}
	}
	
	private int indexOf(String name) 
	{
		for (int i = 0; i < entryCount; i++) 
		{
			if (names[i].equals(name)) 
			{
				return i;
			}
		}
		return -1;
	}
	
	public final byte[] readBytes(String _resName) 
	{
		try
		{
			// Fetch resource
			int i = indexOf(_resName);
			
			// Return data
			DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/res"+resourceIds[i]));
			// Skipped byte by byte and read in full, as skip and read may act on fewer bytes than asked.
			skipBytes(in, offsets[i]);
			
			byte[] b = new byte[lengths[i] & 0xFFFF];
			in.readFully(b);
			
			in.close();
			in = null;
			
			// Collect garbage
			System.gc();
			
			return b; 
		} 
		catch (Exception e) 
		{
			return null;
		}
	}
	
	/**
	 * Returns a stream placed at the entry's start; it is not limited to the entry's length.
	 */
	public final DataInputStream openStream(String _resName) 
	{
		try 
		{
			int i = indexOf(_resName);
			
			DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/res"+resourceIds[i]));
			skipBytes(in, offsets[i]);
			
			return in; 
		} 
		catch (Exception e) 
		{
		}
		
		return null;
	}
	
	private static void skipBytes(DataInputStream in, int _bytesToSkip) throws Exception
	{
		for(int j=0; j < _bytesToSkip; j++) 
		{
			in.readByte();
    		}
	}
	
	public final Image loadImage(String _imageName) 
	{
		byte[] b = readBytes(_imageName);
		return Image.createImage(b,0,b.length);
	}
}
