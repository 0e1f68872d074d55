package net.lannofen.emopic.utils;

import android.content.Context;
import android.os.Environment;

import com.litesuits.android.log.Log;
import com.litesuits.orm.LiteOrm;
import com.litesuits.orm.db.DataBase;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.litesuits.orm.db.model.ConflictAlgorithm;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.lannofen.emopic.dataModel.Album;
import net.lannofen.emopic.dataModel.Icon;

public class DataEngine
{
	/**
	 * volatile makes the double-checked locking in getInstance publish a fully built instance to
	 * other threads.
	 */
	private static volatile DataEngine singleton = null;

	private DataBase db;

	private DataEngine()
	{
	}

	public static DataEngine getInstance()
	{
		// Checked outside the lock for the common cheap path, then again inside it, so two racing
		// callers create only one instance.
		if (singleton == null)
		{
			synchronized (DataEngine.class)
			{
				if (singleton == null)
				{
					singleton = new DataEngine();
				}
			}
		}
		return singleton;
	}

	public void InitDatabase(Context context)
	{
		// Calling this again replaces the held database with a new instance.
		db = LiteOrm.newInstance(context, "emopic.db");
	}

	public Icon CreateIcon()
	{
		return new Icon();
	}

	public void SaveIcon(Icon icon)
	{
		db.save(icon);
	}

	public void DeleteIcon(Icon icon)
	{
		db.delete(icon);
	}

	/**
	 * Unlike save, insert and update pass ConflictAlgorithm.Fail, so a row that breaks a
	 * constraint makes the statement fail.
	 */
	public void InsertIcon(Icon icon)
	{
		db.insert(icon, ConflictAlgorithm.Fail);
	}

	public void UpdateIcon(Icon icon)
	{
		db.update(icon, ConflictAlgorithm.Fail);
	}

	public Album CreateAlbum(String name)
	{
		return new Album(name);
	}

	public void SaveAlbum(Album album)
	{
		db.save(album);
	}

	public void DeleteAlbum(Album album)
	{
		db.delete(album);
	}

	public void InsertAlbum(Album album)
	{
		db.insert(album, ConflictAlgorithm.Fail);
	}

	public void UpdateAlbum(Album album)
	{
		db.update(album, ConflictAlgorithm.Fail);
	}

	public void MappingAlbumAndIcon(ArrayList<Album> albums,
			ArrayList<Icon> icons)
	{
		// Lets the library fill each album's icons and each icon's albums from the stored relation
		// between the two lists.
		db.mapping(albums, icons);
	}

	public Album AlbumWithName(String name)
	{
		// Orders by newest id first, so when several albums share a name the most recently
		// inserted is returned; returns null when none match.
		QueryBuilder qb = new QueryBuilder(Album.class).appendOrderDescBy("_id").distinct(true)
				.where("_name = ?", new String[]
				{ name });
		List<Album> albumList = db.query(qb);
		return albumList.size() > 0 ? albumList.get(0) : null;
	}

	public ArrayList<Icon> IconsWithName(String name)
	{
		// Returns null, not an empty list, when no icon has the name, so callers must check.
		QueryBuilder qb = new QueryBuilder(Icon.class).appendOrderDescBy("_id")
				.where("_name = ?", new String[]
				{ name });

		ArrayList<Icon> iconList = db.query(qb);
		return (iconList.size() > 0) ? iconList : null;
	}

	public ArrayList<Icon> FavoritesIcon()
	{
		// Unlike IconsWithName, returns an empty list instead of null when there are no favorites.
		QueryBuilder qb = new QueryBuilder(Icon.class).appendOrderDescBy("_id")
				.where("_isFavorite = ?", new Boolean[]
				{ true });
		ArrayList<Icon> iconList = db.query(qb);
		return iconList.size() > 0 ? iconList : new ArrayList<Icon>();
	}

	public ArrayList<Icon> IconsOfAlbum(Album album)
	{
		// A non-empty cached list is returned as is, with no database read; a null or empty list
		// triggers a full load.
		if (null != album.icons && album.icons.size() > 0)
		{
			return album.icons;
		}

		// Loads every icon and maps it against this one album, which fills album.icons; the result
		// can still be null or empty if no icon is linked.
		ArrayList<Icon> icons = db.queryAll(Icon.class);
		ArrayList<Album> albums = new ArrayList<Album>();
		albums.add(album);
		db.mapping(albums, icons);
		return album.icons;
	}

	public ArrayList<Album> AlbumsWithIcon(Icon icon)
	{
		if (null != icon.albums && icon.albums.size() > 0)
		{
			return icon.albums;
		}

		// Mirrors IconsOfAlbum, mapping all albums against this one icon.
		ArrayList<Album> albums = db.queryAll(Album.class);
		ArrayList<Icon> icons = new ArrayList<Icon>();
		icons.add(icon);
		db.mapping(icons, albums);
		return icon.albums;
	}

	public void addIconIntoAlbum(Icon icon, Album album)
	{
		// contains relies on equals, so adding the same icon twice stores it once; a null list is
		// created before the add.
		if (null != album.icons)
		{
			if (!album.icons.contains(icon))
				album.icons.add(icon);
		}
		else
		{
			album.icons = new ArrayList<Icon>();
			album.icons.add(icon);
		}

		if (null != icon.albums)
		{
			if (!icon.albums.contains(album))
				icon.albums.add(album);
		}
		else
		{
			icon.albums = new ArrayList<Album>();
			icon.albums.add(album);
		}

		// Both rows are saved so the link written on each side is persisted.
		DataEngine.getInstance().SaveIcon(icon);
		DataEngine.getInstance().SaveAlbum(album);
	}

	public void removeIconFromAlbum(Icon icon, Album album)
	{
		// Removes the first equal element on each side and skips missing lists or links, but still
		// saves both rows.
		if (null != album.icons && album.icons.contains(icon))
		{
			album.icons.remove(icon);
		}

		if (null != icon.albums && icon.albums.contains(album))
		{
			icon.albums.remove(album);
		}

		DataEngine.getInstance().SaveIcon(icon);
		DataEngine.getInstance().SaveAlbum(album);
	}

	public boolean IconExisted(String hashcode)
	{
		// Only the hash column is fetched, since just the row count matters.
		QueryBuilder qb = new QueryBuilder(Icon.class).columns(
				new String[]
				{ "_hashValue" }).appendOrderDescBy("_id")
				.where("_hashValue = ?", new String[]
				{ hashcode });

		ArrayList<Icon> iconList = db.query(qb);
		return iconList.size() > 0;
	}

	public ArrayList<Icon> IconsWithKeywords(String key)
	{
		// Substring match: key "cat" becomes "%cat%" and matches keywords such as "happycat"; a %
		// or _ inside key also acts as a wildcard. Returns null when nothing matches.
		String likePattern = "%" + key + "%";
		QueryBuilder qb = new QueryBuilder(Icon.class).appendOrderDescBy("_id")
				.where("_keywords like ?", new String[]
				{ likePattern });

		ArrayList<Icon> iconList = db.query(qb);
		return (iconList.size() > 0) ? iconList : null;
	}

	public ArrayList<Icon> GetAllIcons()
	{
		return db.queryAll(Icon.class);
	}

	public ArrayList<Album> GetAllAlbums()
	{
		return db.queryAll(Album.class);
	}

	public String getCoverForAll()
	{
		// Ascending timestamp with limit 1 picks the oldest icon, and only its filename column is
		// loaded; returns null when there are no icons.
		QueryBuilder qb = new QueryBuilder(Icon.class).columns(
				new String[]
				{ "_filename" }).orderBy("_timestamp").limit("1");
		ArrayList<Icon> iconList = db.query(qb);
		return iconList.size() > 0 ? "file://"
				+ iconList.get(0).filename : null;
	}

	public String getCoverForFavorites()
	{
		// Newest favorite by timestamp, filename column only; returns null when there is none.
		QueryBuilder qb = new QueryBuilder(Icon.class)
				.columns(
						new String[]
						{ "_filename" }).appendOrderDescBy("_timestamp")
				.where("_isFavorite= ?", new String[]
				{ "true" }).limit("1");
		ArrayList<Icon> iconList = db.query(qb);
		return iconList.size() > 0 ? "file://"
				+ iconList.get(0).filename : null;
	}

	public String getCoverForAlbum(Album album)
	{
		String cover = null;
		// May run the full mapping load in IconsOfAlbum; the first icon in the album's list
		// becomes the cover.
		ArrayList<Icon> iconList = IconsOfAlbum(album);
		if (null != iconList && iconList.size() > 0)
		{
			cover = "file://" + iconList.get(0).filename;
		}
		return cover;
	}

	public Icon getCoverForPhoto(Context context)
	{
		Icon icon = new Icon();
		// App-specific DCIM folder on external storage. A null dir gives an empty path, which does
		// not exist, so the returned Icon has no filename.
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_DCIM);
		String path = dir == null ? "" : dir.getPath();
		Log.d("------>", path);
		File file = new File(path);
		// Takes the first name File.list returns, and that method gives no fixed order. The Icon
		// is new and is not saved.
		if (file.exists() && file.isDirectory() && file.list().length > 0)
		{
			icon.filename = path + File.separator + file.list()[0];
			Log.d("------>", icon.filename);
		}

		return icon;
	}
}
