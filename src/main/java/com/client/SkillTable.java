/*
 * Loads skill records from the /skill.tbd resource into static parallel arrays indexed by record
 * position, then answers type tests and per-level stat formulas from them. load must run before
 * any other method, since every lookup reads those arrays. The stat getters take a short array
 * whose element 0 is the record index and element 1 the level.
 */
package com.client;

import java.io.DataInputStream;
import java.io.IOException;

import unnamed.GfxUtil;

public final class SkillTable
{

	private static int[][] stats;
	public static String[] names;
	private static short[] ids;
	private static byte[] types;
	private static String[] descriptions;
	private static String[] tags;

	public static final byte[][] frameTable = new byte[][]
			{
	new byte[]
	{ 0, 1, 2, 3, 4, 5, 6 },
	new byte[]
	{ 7, 8, 9, 10, 11, 12, 13 },
	new byte[]
	{ 14, 15, 16, 17, 18, 19, 20 },
	new byte[]
	{},
	new byte[]
	{},
	new byte[]
	{},
	new byte[]
	{},
	new byte[]
	{},
	new byte[]
	{},
	new byte[]
	{},
	new byte[]
	{},
	new byte[]
	{},
	new byte[]
	{},
	new byte[]
	{},
	new byte[]
	{},
	new byte[]
	{},
	new byte[]
	{},
	new byte[]
	{},
	new byte[]
	{},
	new byte[]
	{},
	new byte[]
	{},
	new byte[]
	{},
	new byte[]
	{},
	new byte[]
	{},
	new byte[]
	{},
	new byte[]
	{},
	new byte[]
	{},
	new byte[]
	{},
	new byte[]
	{},
	new byte[]
	{},
	new byte[]
	{},
	new byte[]
	{},
	new byte[]
	{},
	new byte[]
	{},
	new byte[]
	{},
	new byte[]
	{ 1 },
	new byte[]
	{ 1 },
	new byte[]
	{ 1 },
	new byte[]
	{},
	new byte[]
	{},
	new byte[]
	{},
	new byte[]
	{},
	new byte[]
	{},
	new byte[]
	{ 1 },
	new byte[]
	{},
	new byte[]
	{ 14 },
	new byte[]
	{ 14 },
	new byte[]
	{ 14 },
	new byte[]
	{ 14 },
	new byte[]
	{},
	new byte[]
	{},
	new byte[]
	{ 14 },
	new byte[]
	{ 14 },
	new byte[]
	{ 14 },
	new byte[]
	{},
	new byte[]
	{},
	new byte[]
	{},
	new byte[]
	{},
	new byte[]
	{ 14 },
	new byte[]
	{ 14 },
	new byte[]
	{},
	new byte[]
	{}, };

	public static void load()
	{
		int count = 0;

		DataInputStream dis = null;
		try
		{
			// Record layout: an int count, then for each record a short id, a UTF name, a type
			// byte, 13 int stats, a UTF description and a UTF tag, all in DataInputStream's
			// big-endian form.
			dis = new DataInputStream(GameMidlet.instance.getClass().getResourceAsStream("/skill.tbd"));

			ids = new short[count = dis.readInt()];

			// All arrays are sized before the loop, so a read failure midway leaves the later
			// records as nulls and zeros rather than leaving arrays unallocated.
			names = new String[count];
			types = new byte[count];
			stats = new int[count][13];

			descriptions = new String[count];
			tags = new String[count];

			for (int i = 0; i < count; i++)
			{
				ids[i] = dis.readShort();
				names[i] = dis.readUTF();
				types[i] = dis.readByte();

				for (int j = 0; j < 13; j++)
				{
					stats[i][j] = dis.readInt();
				}

				descriptions[i] = dis.readUTF();
				tags[i] = dis.readUTF();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (dis != null)
				{
					dis.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Codes 0 to 3 and 15 also count as attack types in isAttackType.
	 */
	public static boolean isInstant(int typeIdx)
	{
		switch (types[typeIdx])
		{
			case 0 :
			case 1 :
			case 2 :
			case 3 :
			case 9 :
			case 10 :
			case 11 :
			case 15 :
			case 77 :
				return true;
		}
		return false;
	}

	/**
	 * Code 7 is also an attack type in isAttackType.
	 */
	public static boolean isPassiveType(int typeIdx)
	{
		switch (types[typeIdx])
		{
			case 7 :
			case 8 :
				return true;
		}
		return false;
	}

	public static boolean isAreaType(int typeIdx)
	{
		switch (types[typeIdx])
		{
			case 50 :
			case 51 :
			case 52 :
				return true;
		}
		return false;
	}

	/**
	 * Narrower than isAreaType: code 51 is an area type but not a single-area one.
	 */
	public static boolean isSingleAreaType(int typeIdx)
	{
		switch (types[typeIdx])
		{
			case 50 :
			case 52 :
				return true;
		}
		return false;
	}
	
	public static boolean isAttackType(int typeIdx)
	{
		switch (types[typeIdx])
		{
			case 0 :
			case 1 :
			case 2 :
			case 3 :
			case 7 :
			case 12 :
			case 13 :
			case 14 :
			case 15 :
			case 16 :
			case 17 :
				return true;
		}
		return false;
	}
	
	public static boolean isSupportType(int typeIdx)
	{
		switch (types[typeIdx])
		{
			case 4 :
			case 5 :
			case 6 :
			case 18 :
			case 19 :
				return true;
		}
		return false;
	}

	public static byte getType(int typeIdx)
	{
		return types[typeIdx];
	}

	/**
	 * For levels below 5, returns stat column 8 times GfxUtil.power of column 9 and the level,
	 * plus column 10 times the level; level 5 and above give 0.
	 */
	public static int getPower(short[] skinfo)
	{
		if (skinfo[1] < 5)
		{
			return stats[skinfo[0]][8] * GfxUtil.power(stats[skinfo[0]][9], skinfo[1]) + (stats[skinfo[0]][10] * skinfo[1]);
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Linear in level, starting at column 0 for level 1 and stepping by column 1; a base of 10 and
	 * a step of 5 give 10, 15 and 20 for levels 1 to 3.
	 */
	public static int getBaseRange(short[] skinfo)
	{
		return stats[skinfo[0]][0] + (stats[skinfo[0]][1] * (skinfo[1] - 1));
	}

	/**
	 * Same linear form as getBaseRange, using columns 4 and 5.
	 */
	public static int getBaseCooldown(short[] skinfo)
	{
		return stats[skinfo[0]][4] + (stats[skinfo[0]][5] * (skinfo[1] - 1));
	}

	/**
	 * Same linear form, using columns 6 and 7.
	 */
	public static int getDuration(short[] skinfo)
	{
		return stats[skinfo[0]][6] + (stats[skinfo[0]][7] * (skinfo[1] - 1));
	}

	/**
	 * Columns 11 and 12 do not vary with level.
	 */
	public static int getSecondaryValue(short[] skinfo)
	{
		return stats[skinfo[0]][11];
	}

	public static int getTertiaryValue(short[] skinfo)
	{
		return stats[skinfo[0]][12];
	}

	/**
	 * Starts from the description, not the name, and appends the range, a percent sign and the tag
	 * only when the range is positive: description X, range 20 and tag Y give X20%Y, while range 0
	 * gives just X.
	 */
	public static String getDisplayName(short[] skillId)
	{
		StringBuffer skillName = new StringBuffer(String.valueOf(descriptions[skillId[0]]));
		skillName.append(getBaseRange(skillId) > 0 ? (getBaseRange(skillId) + "%" + tags[skillId[0]]) : "");
		return skillName.toString();
	}
}
