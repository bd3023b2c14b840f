/*
 * Keeps named byte blobs as files in one directory: keys as name.key, and data as name.0.dat or
 * name.1.dat, where the digit records whether reading needs a login. Writes create or overwrite a
 * file, and reads load the whole file. enumData lists only the files whose flag fits the given
 * login state.
 */
package com.tellafen.crypto.imp.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class KeyStoreEx
{
	private final String KEY_TYPE = ".key";
	private final String DATA_TYPE = ".dat";
	
	private File root;
	
	/**
	 * When logged in, every .dat file passes; otherwise only names ending in ".0.dat" pass. For
	 * example, "cfg.1.dat" is listed only after login.
	 */
	class DataFilenameFilter  implements FilenameFilter
	{
		private boolean hasLogined;
		
		public DataFilenameFilter(boolean hasLogined)
		{
			this.hasLogined = hasLogined;
		}

		@Override
		public boolean accept(File dir, String filename)
		{
			return hasLogined ? filename.endsWith(DATA_TYPE) : filename.endsWith(".0" + DATA_TYPE);
		}
	}
	
	/**
	 * Creates the directory when it is missing; mkdir creates only the last level of the path.
	 */
	public KeyStoreEx(String path)
	{
		File f = new File(path);
		if(f.exists() && f.isDirectory())
		{
			;//do nothing
		}
		else
		{
			f.mkdir();//目录不存在时创建
		}
		
		root = f;
	}
	
	/**
	 * Deletes the directory's entries first, because File.delete removes only empty directories.
	 */
	public void deleteKeyStoreEx()
	{
		if (root.isDirectory())
		{
			File[] files = root.listFiles();
			for(int i=0; i<files.length; i++)
			{
				if (files[i].exists())
				{
					files[i].delete();
				}
			}
			root.delete();
		}
	}
	
	/**
	 * Creates or truncates name.key; the finally block closes the stream even when the write
	 * throws.
	 */
	public void writeKey(String name, byte[] data) throws IOException
	{
		OutputStream os = null;
		try
		{
			os = new FileOutputStream(root.getPath() + File.separator + name + KEY_TYPE);
			os.write(data);
		}
		finally
		{
			if (os != null)
			{
				os.close();
			}
		}
	}
	
	/**
	 * Sizes the buffer from available() and reads the file in a single call.
	 */
	public byte[] readKey(String name) throws IOException
	{
		InputStream s = null;
		byte[] d;
		try
		{
			s = new FileInputStream(root.getPath() + File.separator + name + KEY_TYPE);
			d = new byte[s.available()];
			s.read(d);
		}
		finally
		{
			if (s != null)
			{
				s.close();
			}
		}
		return d;
	}
	
	public void deleteKey(String name)
	{
		File f = new File(root.getPath() + File.separator + name + KEY_TYPE);
		if(f.exists())
		{
			f.delete();
		}
	}
	
	/**
	 * For example, name "cfg" with readNeedLogin true gives root/cfg.1.dat.
	 */
	private String getDataFile(String name, boolean readNeedLogin)
	{
		return root.getPath() + File.separator + name + "." + (readNeedLogin ? "1" : "0") + DATA_TYPE;
	}
	
	private boolean existDataFile(String name, boolean readNeedLogin)
	{
		return new File(getDataFile(name, readNeedLogin)).exists();
	}
	
	public void writeData(String name, boolean readNeedLogin, byte[] data) throws IOException
	{
		// Removing both flag variants first leaves at most one file per name.
		deleteData(name);
		
		OutputStream os = null;
		try
		{
			os = new FileOutputStream(getDataFile(name, readNeedLogin));
			os.write(data);
		}
		finally
		{
			if (os != null)
			{
				os.close();
			}
		}
	}
	
	/**
	 * Without login, only the ".0" file may be read. With login, the ".1" file wins when both
	 * exist, because it is checked second.
	 */
	public byte[] readData(String name, boolean hasLogined) throws IOException
	{
		InputStream s = null;
		byte[] d;
		try
		{
			if (!hasLogined && !existDataFile(name, false))
			{
				throw new IOException("数据不存在或没有权限");
			}
			
			// The empty string marks that neither variant was found.
			String filename = "";
			if (existDataFile(name, false))
			{
				filename = getDataFile(name, false);
			}
			
			if (existDataFile(name, true))
			{
				filename = getDataFile(name, true);
			}
			if (filename.equals(""))
			{
				throw new IOException("数据不存在");
			}
			
			s = new FileInputStream(filename);
			d = new byte[s.available()];
			s.read(d);
		}
		finally
		{
			if (s != null)
			{
				s.close();
			}
		}
		return d;
	}
	
	public void deleteData(String name)
	{
		File f = new File(getDataFile(name, false));
		if(f.exists())
		{
			f.delete();
		}
		
		File f1 = new File(getDataFile(name, true));
		if(f1.exists())
		{
			f1.delete();
		}
	}
	
	/**
	 * Returns file names including their suffixes, or an empty array when list returns null, such
	 * as when root is not a directory.
	 */
	public String[] enumData(boolean hasLogined)
	{
		String[] datas = root.list(new DataFilenameFilter(hasLogined));
		if (datas == null)
		{
			datas = new String[0];
		}
		return datas;
	}
}
