/*
 * Keeps 21 item stacks, each packed into one short, and adds, removes and queries items by type
 * and id. A count of zero marks a slot empty, whatever its other bits hold. Stacks are capped at
 * 99: addItem merges into the first matching stack with room and otherwise takes the first empty
 * slot. canAdd reports beforehand whether addItem has a slot to write to. The catalog is used only
 * to name items in toString.
 */
package unnamed;

public final class Inventory
{
	private short slots[];
	private ItemCatalog catalog;
	
	public Inventory(ItemCatalog _catalog)
	{
		catalog = _catalog;
		initSlots();
	}
	
	private void initSlots()
	{
		// A fresh array is all zeros, so every slot starts empty.
		slots = new short[21];
	}
	
	public final short getSlot(int i)
	{
		return slots[i];
	}
	
	public final void setSlot(short s, int i)
	{
		slots[i] = s;
	}
	
	/**
	 * Returns the first slot whose type and id match and whose count plus _numItems stays within
	 * 99, or -1. For example, a stack already at 95 is passed over when adding 5.
	 */
	private int findSlot(int _type, int _itemID, int _numItems)
	{
		for (int i = 0x00; i < 21; i++)
		{
			if ((_type == this.getType(i)) &&
				(_itemID == this.getItemId(i)) &&
				((this.getCount(i) + _numItems) <= 99))
			{
				return i;
			}
		}
		return -0x01;
	}
	
	/**
	 * Succeeds only when a single stack holds _numItems, so two stacks of 3 do not satisfy a
	 * request for 5.
	 */
	public final boolean hasEnough(int _type, int _itemID, int _numItems)
	{
		for (int i = 0x00; i < 21; i++)
		{
			if ((_type == this.getType(i)) &&
				(_itemID == this.getItemId(i)) &&
				(this.getCount(i) >= _numItems))
			{
				return true;
			}
		}
		return false;
	}
	
	public final boolean canAdd(int _type, int _itemID, int _numItems)
	{
		int slot = this.findSlot(_type, _itemID, _numItems);
		
		// make sure there's a place to add
		if ((slot != -0x01) &&
			((this.getCount(slot) + _numItems) <= 99))
		{
			return true;
		}
		
		// check for empty slot
		else if (this.findEmptySlot() != -0x01)
		{
			return true;
		}
		return false;
	}
	
	public final void addItem(int _type, int _itemID, int _numItems)
	{
		// check if there's another item somewhere in the list first,
		// so we only use one slot
		int slot = this.findSlot(_type, _itemID, _numItems);
		if (slot != -0x01)
		{
			this.writeSlot(_type, _itemID, this.getCount(slot) + _numItems, slot);
		}
		// no -> create new slot
		else
		{
			// When no stack has room and no slot is empty, findEmptySlot gives -1 and this write
			// throws ArrayIndexOutOfBoundsException. canAdd is the check that rules this case out.
			this.writeSlot(_type, _itemID, _numItems, this.findEmptySlot());
		}
	}
	
	/**
	 * Takes the amount once, from the first stack that holds enough (the one hasEnough finds).
	 */
	public final void removeItem(int _type, int _itemID, int _numItems)
	{
		// subtract how many?
		for (int i = 0x00; i < 21; i++)
		{
			if (!this.isEmptySlot(i))
			{
				if ((_type == this.getType(i)) && (_itemID == this.getItemId(i)))
				{
					if (_numItems > this.getCount(i))
					{
						// this stack holds too few: the amount comes from another
						continue;
					}
					else
					{
						// Rewrites the slot with the reduced count and the same type and id; a
						// stack taken to zero becomes an empty slot.
						slots[i] = (short)(((((this.getCount(i) - _numItems) & 0xff) << 0x08) |
												((_type & 0x01) << 0x07) |
												(_itemID & 0x0000007f)));
						return;
					}
				}
			}
		}
	}
	
	public final void decrementSlot(int s)
	{
		// Empty slots are skipped, so the count never goes below zero.
		if (!this.isEmptySlot(s))
		{
			slots[s] = (short)(((((this.getCount(s) - 0x01) & 0xff) << 0x08) |
									((this.getType(s) & 0x01) << 0x07) |
									(this.getItemId(s) & 0x0000007f)));
		}
	}
	
	private void writeSlot(int _type, int _itemID, int _numItems, int _slot)
	{
		// The count sits in bits 8 to 15, the type in bit 7 and the id in bits 0 to 6, each masked
		// to its width. For example, type 1, id 5 and count 3 pack to 3·256 + 128 + 5 = 901.
		slots[_slot] = (short)((((_numItems & 0xff) << 0x08) | ((_type & 0x01) << 0x07) | (_itemID & 0x0000007f)));
	}
	
	public final int getType(int slot)
	{
		return ((slots[slot] >> 0x07) & 0x01);
	}
	
	public final int getCount(int slot)
	{
		// The mask undoes the sign extension of the short, so counts from 128 to 255 read back
		// correctly.
		return ((slots[slot] >> 0x08) & 0xff);
	}
	
	public final int getItemId(int slot)
	{
		return (slots[slot] & 0x7f);
	}
	
	public final int findEmptySlot()
	{
		for (int i = 0x00; i < 21; i++)
		{
			if (((slots[i] >> 0x08) & 0xff) == 0x00)
			{
				return i;
			}
		}
		return -0x01;
	}
	
	public final boolean isEmptySlot(int _slot)
	{
		if (this.getCount(_slot) == 0x00)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * @see java.lang.Object#toString()
	 */
	public final String toString() 
	{
		int type = 0x00;
		int id = 0x00;
		int count = 0x00;
		StringBuffer temp = new StringBuffer();	
		
		temp.append("Iventory:\n");
		
		for (int i = 0; i < 21; i++)
		{
			type = this.getType(i);
			count = this.getCount(i);
			id = this.getItemId(i);
			
			temp.append(" Item[");
			temp.append(i);
			temp.append("]: ");
			
			if (!this.isEmptySlot(i))
			{
				temp.append(count);
				temp.append(" x ");
				temp.append(catalog.getName(type, id));
				temp.append("\n");
		   }
		   else
		   {
			   	temp.append("--- No Item ---");
		   }
		}
		
		return temp.toString();
	}
}
