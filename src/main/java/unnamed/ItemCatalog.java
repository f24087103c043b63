package unnamed;

/**
 * Items of two groups: 0 things found, 1 things made. Names and descriptions come from items.dat
 * (name then description, group 0 first); icons are sequences of items.lqa.
 */
public final class ItemCatalog
{
	public static final int FOUND = 12;
	public static final int MADE = 8;
	
	// Sell value of each item, group 0 then group 1.
	private static final short values[] = { 2, 3, 3, 4, 1, 2, 3, 2, 1, 3, 6, 1, 12, 18, 20, 25, 16, 14, 12, 22 };
	
	// How much of bar 0 one item gives when eaten; 0 when it is not food.
	private static final byte food[] = { 8, 12, 6, 10, 0, 0, 0, 0, 0, 0, 15, 0, 30, 0, 0, 45, 0, 0, 0, 0 };
	
	// Recipe of each made thing: pairs of group-0 item id and quantity.
	private static final byte recipes[][] =
	{
		{ 0, 2, 1, 1 },
		{ 6, 3, 8, 1 },
		{ 5, 3, 4, 2 },
		{ 1, 2, 10, 1, 2, 1 },
		{ 4, 2, 9, 2 },
		{ 7, 2, 6, 1 },
		{ 8, 3, 4, 1 },
		{ 9, 2, 8, 2, 4, 1 }
	};
	
	// Shop rows: group, item id, price.
	private static final short shop[] = { 0, 0, 4, 0, 1, 6, 0, 2, 5, 0, 10, 12, 0, 11, 3, 0, 6, 6, 0, 7, 4, 1, 0, 24, 1, 1, 36, 1, 6, 25 };
	
	private String names[];
	
	public ItemCatalog(ResourceIndex _resources)
	{
		// Two strings per item, 40 in all; combined index i has its name at 2i and its description
		// at 2i+1.
		names = GameUtils.readStrings(_resources.openStream("items.dat"), (FOUND + MADE) * 2);
	}
	
	private static int indexOf(int _group, int _id)
	{
		// Group 1 ids follow the 12 group-0 entries, so made item 3 maps to index 15 in every
		// per-item table.
		return (_group == 0 ? 0 : FOUND) + _id;
	}
	
	public final String getName(int _group, int _id)
	{
		return names[indexOf(_group, _id) * 2];
	}
	
	public final String getDescription(int _group, int _id)
	{
		return names[indexOf(_group, _id) * 2 + 1];
	}
	
	/**
	 * Icon frames use the same combined index as the value and food tables.
	 */
	public final int getFrame(int _group, int _id)
	{
		return indexOf(_group, _id);
	}
	
	public final int getValue(int _group, int _id)
	{
		return values[indexOf(_group, _id)];
	}
	
	public final int getFood(int _group, int _id)
	{
		return food[indexOf(_group, _id)];
	}
	
	public final int getRecipeSize(int _made)
	{
		// Each row is an id and a quantity, so a recipe of six bytes has three ingredients.
		return recipes[_made].length / 2;
	}
	
	public final int getIngredient(int _made, int _row)
	{
		return recipes[_made][_row * 2];
	}
	
	public final int getQuantity(int _made, int _row)
	{
		return recipes[_made][_row * 2 + 1];
	}
	
	public static int getShopSize()
	{
		return shop.length / 3;
	}
	
	public static int getShopGroup(int _row)
	{
		return shop[_row * 3];
	}
	
	public final int getShopItem(int _row)
	{
		return shop[_row * 3 + 1];
	}
	
	public final int getShopPrice(int _row)
	{
		return shop[_row * 3 + 2];
	}
}
