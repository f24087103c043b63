/*
 * Loads an animated sprite from one stream and draws its frames. The stream holds clip rectangles
 * on a single sheet image, then frames built from clip/offset pieces, then sequences of
 * frame/duration pairs, then the image bytes. The constructor decodes them in that order and
 * caches each frame's unmirrored size. getFrameAt turns a sequence and a time into a frame, which
 * drawFrame draws piece by piece through the Graphics clip. measureWidth and measureHeight leave
 * the frame's extent in the public min/max fields for the caller to read right after the call.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
	private int clipCount;
	private int frameCount;
	private int sequenceCount;
	private Image image;
	private byte clipRects[];
	private short framePieces[][];
	private short sequences[][];
	public int minX, minY, maxX, maxY;
	private short frameWidths[];
	private short frameHeights[];
	
	public Sprite(DataInputStream _in)
	{
		try 
		{
			// Read clipping rectangles (unsigned bytes)
			this.clipCount = _in.readUnsignedByte();
			// Four bytes per rectangle (x, y, width, height), so each value is limited to 0–255
			// and is read back with a 0xff mask.
			this.clipRects = new byte[this.clipCount << 0x02];
			for (int i = 0x00; i < this.clipCount; i++)
			{
				byte x = (byte)_in.readUnsignedByte();
				byte y = (byte)_in.readUnsignedByte();
				byte w = (byte)_in.readUnsignedByte();
				byte h = (byte)_in.readUnsignedByte();
				this.clipRects[(i << 0x02) + 0x00] = x;
				this.clipRects[(i << 0x02) + 0x01] = y;
				this.clipRects[(i << 0x02) + 0x02] = w;
				this.clipRects[(i << 0x02) + 0x03] = h;
			}
			
			// Read frames
			// a frame are a set of clipping rect/position pair
			// eg. frame[0] = {clipRect[0]{position[x][y]}, clipRect[1]{position[x][y]}}
			this.frameCount = _in.readUnsignedByte();
			this.framePieces = new short[this.frameCount][];
			for (int i = 0x00; i < this.frameCount; i++)
			{
				int pieceCount = _in.readUnsignedByte();
				// Three shorts per piece: the clip index, then the x and y offsets from the
				// frame's drawing point.
				this.framePieces[i] = new short[pieceCount * 0x03];
				
				// clipping rect/position pair
				for (int p = 0x00; p < pieceCount; p++)
				{
					short clip = (short)_in.readUnsignedByte();
					short offsetX = _in.readShort();
					short offsetY = _in.readShort();
					this.framePieces[i][p * 0x03 + 0x00] = clip;
					this.framePieces[i][p * 0x03 + 0x01] = offsetX;
					this.framePieces[i][p * 0x03 + 0x02] = offsetY;
				}
			}
			
			// Read animation sequences
			// a sequence of animation are a series of framenumber/frametime pair
			this.sequenceCount = _in.readUnsignedByte();
			this.sequences = new short[this.sequenceCount][];
			for (int i = 0x00; i < this.sequenceCount; i++)
			{
				// The sequences length is the sum of all frametimes
				short sequenceLength = 0x00;
				
				// Number of frames in the sequence (unsigned byte)
				int frameCount = _in.readUnsignedByte();
				
				// Store length (first element) and the series of framenbr/frametime pair
				this.sequences[i] = new short[(frameCount * 0x02) + 0x01];
				for (int p = 0x00; p < frameCount; p++)
				{
					short frameNbr = (short)_in.readUnsignedByte();
					short frameTime = _in.readShort();
					this.sequences[i][0x01 + (p << 0x01) + 0x00] = frameNbr;
					this.sequences[i][0x01 + (p << 0x01) + 0x01] = frameTime;
					sequenceLength += frameTime;
				}
				
				// The total length of the sequence
				this.sequences[i][0x00] = sequenceLength;
			}
			
			// Whatever the stream holds after the sequences is read to its end and decoded as the
			// sheet image.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[128];

			int read = _in.read(b);
			while(read != -1)
			{
				out.write(b, 0, read); 
				read = _in.read(b);
			}

			byte[] imageData = out.toByteArray();
			this.image = Image.createImage(imageData,0,imageData.length);
			
			out.close();
			out = null;
			
			_in.close();
			_in = null;
			
			// This must come after the clips and frames are loaded. It calls measureWidth and
			// measureHeight, which overwrite the public min/max fields.
			this.computeSizes();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void computeSizes()
	{
		this.frameWidths = new short[this.frameCount];
		this.frameHeights = new short[this.frameCount];
		for (int i = 0x00; i < this.frameCount; i++)
		{
			this.frameWidths[i] = (short)this.measureWidth(i, 0);
			this.frameHeights[i] = (short)this.measureHeight(i);
		}
	}
	
	public final void drawFrame(Graphics _gfx, int _sequence, long _timeMillis, int _screenX, int _screenY, boolean _repeat, int _transform)
	{
		try
		{
			// Is animation sequence done?
			// This is a modulo operation so looping seq life is never over
			int frame = this.getFrameAt(_sequence, Math.abs(_timeMillis), _repeat);
			this.drawPieces(_gfx, frame, _screenX, _screenY, _transform);
		}
		catch (Exception e)
		{
			// Any failure, such as a bad sequence index or a zero-length looping sequence, prints
			// the time and skips the rest of the drawing.
			System.out.println("Time = " + _timeMillis);
		}
	}
	
	private void drawPieces(Graphics _gfx, int _frameNbr, int _screenX, int _screenY, int _transform)
	{
		short[] piece = this.framePieces[_frameNbr];
		
		for (int p = 0x00; p < piece.length / 0x03; p++)
		{
			short clip = piece[p * 0x03 + 0x00];
			short offsetX = piece[p * 0x03 + 0x01];
			short offsetY = piece[p * 0x03 + 0x02];
			// transform 2 mirrors horizontally
			if (_transform == 2)
			{
				this.drawPiece(_gfx, clip, _screenX - offsetX, _screenY + offsetY, _transform);
			}
			else
			{
				this.drawPiece(_gfx, clip, _screenX + offsetX, _screenY + offsetY, _transform);
			}
		}
	}
	
	private void drawPiece(Graphics _gfx, int _clip, int _x, int _y, int _transform)
	{
		// convert signed to unsigned
		int clipx = 0xff & this.clipRects[(_clip << 0x02) + 0x00];
		int clipy = 0xff & this.clipRects[(_clip << 0x02) + 0x01];
		int clipw = 0xff & this.clipRects[(_clip << 0x02) + 0x02];
		int cliph = 0xff & this.clipRects[(_clip << 0x02) + 0x03];
		
		int dx = _x,dy = _y;
		
		if (_transform == 2)
		{
			// For a mirrored piece the given x is its right edge, so the piece is moved left by
			// the clip width to span x - w to x, matching measureWidth.
			_x = dx - clipw;
		}
		
		// The clip limits drawing to one rectangle of the sheet. It stays set after return, so
		// later drawing on the same Graphics is limited to it unless the caller resets it.
		_gfx.setClip(_x, dy, clipw, cliph);
		
		// Draw the image shifted so the clipped region shows this piece
		_gfx.drawImage(this.image, _x - clipx, dy - clipy, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Returns the frame number shown at the given time of a sequence.
	 * @param _sequence the sequence
	 * @param _timeMillis the time into the sequence
	 * @param _repeat whether the sequence loops
	 * @return the frame number
	 */
	public final int getFrameAt(int _sequence, long _timeMillis, boolean _repeat)
	{
		int i = 0x00;
		long time = 0x00;
		
		if (_repeat)
		{
			// Wraps the time into the sequence's total length; a total of zero makes the long
			// remainder throw ArithmeticException.
			_timeMillis = _timeMillis % this.sequences[_sequence][0x00];
		}
		
		int frameCount = (this.sequences[_sequence].length - 1) >> 1;
		
		// Adds frame durations until the running end passes the time, so i stops one past the
		// shown frame. Example: pairs (4,100),(7,150),(2,50) have a total of 300, so a looping
		// time of 420 becomes 120. The running end goes to 100, then 250, i stops at 2, and frame
		// 7 is returned. A time of exactly 100 also gives 7, so a boundary belongs to the next
		// frame. A non-looping time past the total yields the last frame.
		while ((time <= _timeMillis) && (i < frameCount))
		{
			time += this.sequences[_sequence][1 + (i << 1) + 1];
			i++;
		}
		
		return this.sequences[_sequence][1 + ((i - 1) << 1)];
	}
	
	public final int getFrameWidth(int _sequence, long _timeMillis)
	{
		// Always looped, and the result is the size cached at load, which is for the unmirrored
		// frame.
		int f = this.getFrameAt(_sequence, _timeMillis, true);
		return this.getWidth(f);
	}
	
	public final int getFrameHeight(int _sequence, long _timeMillis)
	{
		int f = this.getFrameAt(_sequence, _timeMillis, true);
		return this.getHeight(f);
	}
	
	private int getWidth(int _frameNbr)
	{
		return this.frameWidths[_frameNbr];
	}
	
	public final int measureWidth(int _frameNbr, int _transform)
	{
		short[] piece = this.framePieces[_frameNbr];
		// Starting at the extreme ints lets the first piece set both ends. A frame with no pieces
		// keeps them, and the int subtraction below wraps to give 1.
		this.minX = Integer.MAX_VALUE;
		this.maxX = Integer.MIN_VALUE;
		
		for (int p = 0x00; p < piece.length / 0x03; p++)
		{
			short clip = piece[p * 0x03 + 0x00];
			short offsetX = piece[p * 0x03 + 0x01];
			int clipw = 0xff & this.clipRects[(clip << 0x02) + 0x02];
			
			if (_transform == 2)
			{
				// Mirrored, a piece spans from -offsetX - w to -offsetX. Example: pieces (w 10,
				// offsetX -5) and (w 8, offsetX 3) measure -5 to 11 unmirrored and -11 to 5
				// mirrored, a width of 16 either way.
				int dx = -offsetX - clipw;
				this.minX = Math.min(this.minX, dx);
				this.maxX = Math.max(this.maxX, dx + clipw);
			}
			else
			{
				this.minX = Math.min(this.minX, offsetX);
				this.maxX = Math.max(this.maxX, offsetX + clipw);
			}
		}
		
		return Math.abs(this.maxX - this.minX);
	}
	
	private int getHeight(int _frameNbr)
	{
		return this.frameHeights[_frameNbr];
	}
	
	public final int measureHeight(int _frameNbr)
	{
		short[] piece = this.framePieces[_frameNbr];
		this.minY = Integer.MAX_VALUE;
		this.maxY = Integer.MIN_VALUE;
		
		for (int p = 0x00; p < piece.length / 0x03; p++)
		{
			short clip = piece[p * 0x03 + 0x00];
			short offsetY = piece[p * 0x03 + 0x02];
			int cliph = 0xff & this.clipRects[(clip << 0x02) + 0x03];
			this.minY = Math.min(this.minY, offsetY);
			this.maxY = Math.max(this.maxY, offsetY + cliph);
		}
		
		return Math.abs(this.maxY - this.minY);
	}
}
