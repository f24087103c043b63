/*
 * Represents a placed figure drawn from a Sprite, and picks what to show through four packed
 * slots, of which slotIndex names the active one. setPacked stores a slot as a 7-bit sequence
 * index plus a flip bit. draw and updateBounds decode the active slot and pass the sequence, a
 * time and a transform to the sprite. updateBounds copies the extents that the sprite's
 * measureWidth and measureHeight leave in its public min/max fields, so getWidth and getHeight
 * hold the values from the last updateBounds call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Actor
{
	private byte[]  packed;
	
	public String name;
	public int x, y, cellHeight, cellCol, cellRow;
	public int slotIndex;
	public boolean frozen;
	public int overrideFrame;
	public int minX, minY, maxX, maxY;
	public Sprite sprite;
	
	public Actor(String _name, int _x, int _y, int _slotIndex, Sprite _sprite)
	{
		this.name = _name;
		this.x = _x;
		this.y = _y;
		this.slotIndex = _slotIndex;
		this.sprite = _sprite;
		this.overrideFrame = -0x01;
		
		this.packed = new byte[4];
		this.frozen = true;
	}
	
	public final void setPacked(int _slot, int _value, boolean _flipped)
	{
		this.packed[_slot] = (byte)(_value & 0x7f);
		if (_flipped)
		{
			this.packed[_slot] |= 0x80;
		}
	}
	
	public final void updateBounds()
	{
		int frameNbr = this.packed[this.slotIndex] & 0x7f;
		// The flip flag is bit 7, which is the byte's sign bit: shifting right by 6 sign-extends
		// it, so masking with 2 gives 2 when flipped and 0 otherwise, which is the value Sprite
		// mirrors on.
		int transform = (this.packed[this.slotIndex] >> 0x06) & 0x02;

		// Frozen actors pass time 0, so they keep the frame that starts their sequence.
		long time = (this.frozen ? 0 : System.currentTimeMillis());
		int frameAtTime = this.sprite.getFrameAt(frameNbr,time,true);
		
		// Get dimensions
		this.sprite.measureWidth(frameAtTime,transform);
		this.sprite.measureHeight(frameAtTime);
		this.minX = this.sprite.minX;
		this.maxX = this.sprite.maxX;
		this.minY = this.sprite.minY;
		this.maxY = this.sprite.maxY;
	}
	
	public final int getHeight()
	{
		return Math.abs(this.maxY - this.minY);
	}
	
	public final int getWidth()
	{
		return Math.abs(this.maxX - this.minX);
	}
	
	public final void render(Graphics _gfx,int _x,int _y,int _frameNbr,long _time,boolean _repeat)
	{
		this.sprite.drawFrame(_gfx,_frameNbr,_time,_x,_y,_repeat,0);		
	}
	
	public final void draw(Graphics _gfx, int _scrX, int _scrY)
	{
		int frameNbr = this.packed[this.slotIndex] & 0x7f;
		int transform = (this.packed[this.slotIndex] >> 0x06) & 0x02;
		if (this.overrideFrame != -0x01)
		{
			frameNbr = this.overrideFrame;
		}
				
		long time = (this.frozen ? 0 : System.currentTimeMillis());
		this.sprite.drawFrame(_gfx,frameNbr,time,this.x + _scrX,this.y + _scrY,true,transform);
	}
}
