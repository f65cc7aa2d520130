package com.ws.wbem.jserver;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads classes from the given class path entries; relative entries are
 * resolved against the base directory. More entries can be added later.
 */
public class JServerClassLoader extends URLClassLoader
{
	/**
	 * @param basedir The directory that relative paths are resolved against.
	 * @param paths The class path entries (directories or jar files), or null.
	 * @param parent The class loader asked first.
	 */
	public JServerClassLoader(String basedir, String[] paths, ClassLoader parent)
	{
		super(toURLs(basedir, paths), parent);
	}
	@Override
	public void addURL(URL url)
	{
		super.addURL(url);
	}
	private static URL[] toURLs(String basedir, String[] paths)
	{
		URL[] urls = new URL[(null == paths) ? 0 : paths.length];
		for(int i = 0; i < urls.length; i++)
		{
			File file = new File(paths[i]);
			if(!file.isAbsolute())
				file = new File(basedir, paths[i]);
			try
			{
				urls[i] = file.toURI().toURL();
			}
			catch(MalformedURLException e)
			{
				throw new IllegalArgumentException("Invalid class path entry: " + paths[i], e);
			}
		}
		return urls;
	}
}
