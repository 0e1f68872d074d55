/*
 * Moves image files from a temporary folder into a favorites folder under external storage's
 * hidden .emopic directory, and deletes favorites. SaveAll walks .emopic/tmp and hands each entry
 * to SaveToFavorites, which moves a regular file into .emopic under the same name by renaming it.
 */
package net.lannofen.emopic.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;

public class FileManager
{
	// save tmp file to favorites.
	public static void SaveToFavorites(String fullpath)
	{
		if (null == fullpath || fullpath.length() <= 0)
			return;

		// The target keeps the source's name: for example, .../.emopic/tmp/a.gif is moved to
		// .../.emopic/a.gif.
		String path = Environment.getExternalStorageDirectory().toString();
		File tmpFile = new File(fullpath);
		File favFile = new File(path + "/.emopic/" + tmpFile.getName());
		if (null != tmpFile && tmpFile.exists() && !tmpFile.isDirectory())
		{
			try
			{
				if (favFile.exists() == false || Util.getMd5ByFile(favFile) != Util.getMd5ByFile(tmpFile))
				{
					// renameTo moves rather than copies, so after a successful move the file is
					// gone from its old path.
					tmpFile.renameTo(favFile);
				}
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}			
		}
	}

	// remove from favorites.
	public static void RemoveFromFavorites(String fullpath)
	{
		if (null == fullpath || fullpath.length() <= 0)
			return;

		File favFile = new File(fullpath);
		if (null != favFile && favFile.exists() && !favFile.isDirectory())
		{
			favFile.delete();
		}
	}

	public static void SaveAll()
	{
		String path = Environment.getExternalStorageDirectory().toString();
		File tmpDir = new File(path + "/.emopic/tmp/");
		// listFiles returns null when the folder is missing or unreadable, which ends the call;
		// SaveToFavorites skips subfolders.
		File[] files = tmpDir.listFiles();
		if (files == null)
			return;
		for (int i = 0; i < files.length; i++)
		{
			SaveToFavorites(files[i].getAbsolutePath());
		}
		
	}
}
