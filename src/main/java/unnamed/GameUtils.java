package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Static helpers for PNG palette patching, fixed-point trigonometry, string loading and
 * single-record storage.
 */
public final class GameUtils
{
	private static int crcTable[];
	
	/**
	 * Calculates and returns the CRC32 of a byte array
	 * @param _data the byte aray
	 * @param _offset offset
	 * @param _length length
	 */
	private static long crc32(byte _data[], int _offset, int _length)
	{
		// The CRC table is built lazily on first use and reused after; building it is not guarded
		// against concurrent callers.
		if (crcTable == null)
		{
			crcTable = new int[256];
			for (int n  = 0x00;  n < 0x100;  n++)
			{
				int c = n;
				int k = 8;
				while (--k >= 0x00)
				{
					if ((c & 0x01) != 0x00)
					{
						// 0xedb88320 is the reflected CRC-32 polynomial used by PNG, so the result
						// matches the chunk CRC a decoder checks.
						c = 0xedb88320 ^ (c >>> 0x01);
					}
					else
					{
						c = c >>> 0x01;
					}
				}
				crcTable[n] = c;
			}
		}
		// Register starts all ones and is inverted at the end, as CRC-32 requires.
		int crc = 0xffffffff;
		while (--_length >= 0x00)
		{
			crc = crcTable[ (crc ^ _data[_offset++]) & 0xff] ^ (crc >>> 8);
		}
		crc = crc ^ 0xffffffff;
		// Masks to an unsigned 32-bit value so a set top bit does not make the long negative.
		return crc & 0xffffffffL;
	}
	
	/**
	 * Patches the PNG PLTE chunk with a new custom palette
	 * @param _data the byte array  
	 * @param _entries the palette
	 */
	private static boolean patchPaletteChunk(byte[] _data, short[][] _entries)
	{
		// Starts at 8 to skip the PNG signature; each chunk is 4 length bytes, 4 type bytes, data,
		// then 4 CRC bytes.
		int chunkOffset = 0x08;
		int chunkLength = 0x00;
		boolean found = false;
		
		while( chunkOffset < _data.length )
		{
			// the chunk length
		    chunkLength = ((_data[chunkOffset+0x00] & 0xff) << 24) + ((_data[chunkOffset+0x01] & 0xff) << 16) +
            	              ((_data[chunkOffset+0x02] & 0xff) << 8) + (_data[chunkOffset+0x03] & 0xff);
			
			// Found the PLTE chunk ("PLTE" type)
			if( (_data[chunkOffset + 0x04] == 'P') && (_data[chunkOffset + 0x05] == 'L') &&
					(_data[chunkOffset + 0x06] == 'T') && (_data[chunkOffset + 0x07] == 'E') )
			{
				// Leaves chunkOffset at the first palette byte, so entry n starts at chunkOffset +
				// n*3.
				chunkOffset += 0x08;
				found = true;
				break;
			}
			else
			{
				// Next chunk
				chunkOffset += (0x08 + chunkLength + 0x04);
			}
		}
		
		if( found )
		{
			// Modify the palette
			for(int i = 0x00; i < _entries.length; i++)
			{
				// entry[0] = index
				// entry[1] = red
				// entry[2] = green
				// entry[3] = blue
				int index = chunkOffset + (_entries[i][0] * 0x03); 
				
				// The entry index is not range checked; an index past the palette overwrites the
				// CRC or following bytes, or throws.
				_data[index + 0x00] = (byte)(_entries[i][1] & 0xff);
				_data[index + 0x01] = (byte)(_entries[i][2] & 0xff);
				_data[index + 0x02] = (byte)(_entries[i][3] & 0xff);
			}
		
			// Then recalculate the CRC
			long crc = GameUtils.crc32(_data, chunkOffset - 0x04, chunkLength + 0x04);
		
			// Add the computed CRC to the image (at the end of the PLTE chunk)
			_data[chunkOffset + chunkLength + 0x00] = (byte)((crc & 0xff000000) >> 24);
			_data[chunkOffset + chunkLength + 0x01] = (byte)((crc & 0x00ff0000) >> 16);
			_data[chunkOffset + chunkLength + 0x02] = (byte)((crc & 0x0000ff00) >> 8);
			_data[chunkOffset + chunkLength + 0x03] = (byte)(crc & 0x000000ff);
			
			return true;
		}
		
		// Returns false and leaves the data untouched when no PLTE chunk is found, as in a
		// truecolor PNG.
		return false;
	}
	
	/**
	 * Patches the palette of a PNG image
	 * @param _data the byte array
	 * @param _colors the new color palette
	 */
	public static boolean patchPalette(byte[] _data, int[] _colors)
	{
		// Each color is packed as 0xIIRRGGBB: top byte is the palette index. Example 0x02FF8000
		// sets entry 2 to red 255, green 128, blue 0.
		short entry [][] = new short[_colors.length][4];
		
		for(int i = 0; i < _colors.length; i++)
		{
			int color = _colors[i];
			
			// index
			entry[i][0] = (short)(((color) >> 24) & 0xff);

			// red, green and blue
			entry[i][1] = (short)(((color) >> 16) & 0xff);
			entry[i][2] = (short)(((color) >> 8) & 0xff);
			entry[i][3] = (short)(((color)) & 0xff);
		}
		
		return patchPaletteChunk(_data, entry);
	}
	
	public final static int sinTable[] =
	{
	    0, 175, 349, 523, 698, 872, 1045, 1219,
	    1392, 1564, 1736, 1908, 2079, 2250, 2419, 2588,
	    2756, 2924, 3090, 3256, 3420, 3584, 3746, 3907,
	    4067, 4226, 4384, 4540, 4695, 4848, 5000, 5150,
	    5299, 5446, 5592, 5736, 5878, 6018, 6157, 6293,
	    6428, 6561, 6691, 6820, 6947, 7071, 7193, 7314,
	    7431, 7547, 7660, 7771, 7880, 7986, 8090, 8192,
	    8290, 8387, 8480, 8572, 8660, 8746, 8829, 8910,
	    8988, 9063, 9135, 9205, 9272, 9336, 9397, 9455,
	    9511, 9563, 9613, 9659, 9703, 9744, 9781, 9816,
	    9848, 9877, 9903, 9925, 9945, 9962, 9976, 9986,
	    9994, 9998, 10000
	};

	/**
	 * Returns the sin of a given angle in degree. Return value is in the range 
	 * [-10 000, 10 000] (precise to the nearest 0.0001). Angle values must be in 
	 * the range 0-360, any integer angle greater than 360 is converted to the 
	 * range 0-360. 
	 * @param angle
	 */
	public static int sin(int angle)
	{
		// sin(-a) is treated as sin(a), so negative angles give a positive-angle result rather
		// than the negated value.
		int a = Math.abs(angle);
		
		// ensure value of a is always in the range 0-360
		if (a >= 360)
		{
			a = a % 360;
		}
		
		// The table holds sin for 0..90 degrees scaled by 10000; other quadrants are mirrored from
		// it. Example: sin(150) = table[30] = 5000.
		if (a <= 90)
		{
			return (GameUtils.sinTable[a]);
		}
		else if ((a > 90) && (a <= 180))
		{
			return (GameUtils.sinTable[90 - (a - 90)]);
		}
		else if ((a > 180) && (a <= 270))
		{
			return (-GameUtils.sinTable[a - 180]);
		}
		
		return (-GameUtils.sinTable[360 - a]);
	}
	
	/**
	 * Returns the cosine of a given angle in degree. Return value is in the 
	 * range [-10 000, 10 000] (precise to the nearest 0.0001). Angle values must be
	 * in the range 0-360, any integer angle greater than 360 is converted to the 
	 * range 0-360.
	 *  
	 * @param angle
	 */
	public static int cos(int angle)
	{
		int a = Math.abs(angle);
		
		// ensure value of a is always in the range 0-360
		if (a >= 360)
		{
			a = a % 360;
		}
		
		// Uses cos(a) = sin(90 - a) and its mirrors per quadrant. Example: cos(120) = -sin(30) =
		// -5000.
		if (a <= 90)
		{
			return (GameUtils.sin(90 - a));
		}
		else if ((a > 90) && (a <= 180))
		{
			return (-GameUtils.sin(a - 90));
		}
		else if ((a > 180) && (a <= 270))
		{
			return (GameUtils.sin(270 - (a - 180)));
		}
		
		return (-GameUtils.sin(360 - (a - 270)));
	}
	
	/**
	 * Reads a fixed array of Strings
	 */
	public final static String[] readStrings(DataInputStream in, int size) 
	{
		String[] strings = new String[size];
		
		try
		{
			for(int i = 0; i < strings.length; i++)
			{
				// Strings are stored as length-prefixed modified UTF-8; the marker character is
				// turned into a line break on load.
				String str = in.readUTF();
				
				// replace invisible line breaks
				strings[i] = GameUtils.replaceAll(str,"\u00ac","\n");
			}

			// Closes the stream even though the caller supplied it; on a read error the stream is
			// left open and remaining entries stay null.
			in.close();
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
		return strings;
	}
	
	/**
	 * Saves a Record into the record store.
	 */
	public static boolean saveRecord(String storeName, ByteArrayOutputStream out) 
	{
		RecordStore rs = null;
		try
		{
			// The store holds one record: all old records are removed before the new one is added.
			rs = RecordStore.openRecordStore(storeName,true); 	// Creates if not exists
			RecordEnumeration re = rs.enumerateRecords(null,null,false);
			
			while(re.hasNextElement())
			{
				rs.deleteRecord( re.nextRecordId() );
			}
			re.destroy();
			
			byte[] data = out.toByteArray();
			rs.addRecord(data,0,data.length);

			out.close();
			return true;
		}
		catch(Exception e)
		{
			// The error is printed and told to the caller; the store is closed in any case.
			e.printStackTrace();
			return false;
		}
		finally
		{
			closeStore(rs);
		}
	}
	
	/**
	 * Loads a Record from the record store.
	 */
	public static DataInputStream loadRecord(String storeName) 
	{
		DataInputStream in = null;
		RecordStore rs = null;
		
		try 
		{
			// Not created when missing; any failure, including an empty store, yields null, so
			// callers must check for null.
			rs = RecordStore.openRecordStore(storeName,false);
			RecordEnumeration re = rs.enumerateRecords(null,null,false); 

			ByteArrayInputStream byteArrayIn = new ByteArrayInputStream(re.nextRecord());
			in = new DataInputStream(byteArrayIn);
			re.destroy();
		}
		catch(Exception e) 
		{
		}
		finally
		{
			closeStore(rs);
		}
		
		return in;
	}
	
	private static void closeStore(RecordStore rs)
	{
		try
		{
			if (rs != null)
			{
				rs.closeRecordStore();
			}
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Replaces all occurrences of one string with another.
	 * @param _sourceSequence the sequence that we are about to examine
	 * @param _targetSequence the string to search for
	 * @param _replacementSequence the string we will replace <code>_targetSequence</code> with
	 * @return modified version of _sourceSequence
	 */
	public static String replaceAll(String _sourceSequence, String _targetSequence, String _replacementSequence) 
	{
		if (_sourceSequence.length() == 0) 
		{
			return (_sourceSequence);
		}
		
		int toreplaceLength = _targetSequence.length();
		
		if (toreplaceLength == 0) 
		{
			return (_sourceSequence);
		}
		
		StringBuffer sb = new StringBuffer();
		int startPos = _sourceSequence.indexOf(_targetSequence);
		
		while (startPos != -1)
		{
			if (startPos != 0) 
			{
				// The length terms cancel, so this appends the text before the match followed by
				// the replacement.
				sb.append(_sourceSequence.substring(0, startPos - toreplaceLength + _targetSequence.length()) + _replacementSequence);
			}
			else
			{
				sb.append(_replacementSequence);
			}
			
			// Continues after the match, so replacement text is never searched again and
			// overlapping matches are skipped.
			_sourceSequence = _sourceSequence.substring(startPos + toreplaceLength);
			startPos = _sourceSequence.indexOf(_targetSequence);
		}
		
		sb.append(_sourceSequence);
		
		return (sb.toString());
	}
}
