/*
 * Declares an empty class with only a no-argument constructor.
 */
package net.lannofen.emopic.utils;

public class DataFactory
{

	public DataFactory()
	{
	}
}
