package com.obdelio.w2x.processor;

import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts an application: finds the installation directory and the plugins
 * (<tt>INSTALL_DIR/plugin/NAME/plugin.xml</tt>), then creates the 
 * application with a class loader which has the class path of this program
 * and the jars of the plugins. The application class has a constructor 
 * taking a <code>Map&lt;String,Object&gt;</code> (<tt>installDirectory</tt>,
 * <tt>searchPluginErrors</tt>, <tt>pluginURLs</tt>) and a method 
 * <code>run(String[])</code>.
 */
public class Start
{
	/**
	 * Stay empty until start() runs; createApp passes whatever these hold at that moment.
	 */
	private String[] searchPluginErrors = StringUtil.EMPTY_LIST;
	private URL[] pluginURLs = new URL[0];

	public void start(String appClassName, String[] args)
	{
		File installDir = findInstallDir();
		ArrayList<String> errors = new ArrayList<String>();
		ArrayList<URL> jars = new ArrayList<URL>();
		// Plugin jars are added to jars before the class path entries, so the new loader searches
		// them first.
		pluginURLs = findPlugins(installDir, errors, jars);
		searchPluginErrors = errors.toArray(StringUtil.EMPTY_LIST);

		try
		{
			for (String path : StringUtil.split(System.getProperty("java.class.path"), 
				File.pathSeparatorChar))
			{
				// Skips the empty entries left by a doubled or trailing separator.
				if (path.trim().length() > 0)
					jars.add(new File(path.trim()).toURI().toURL());
			}
		}
		catch (Exception cannotHappen)
		{
		}
		// With the platform loader as parent, class path classes are loaded by this loader rather
		// than the application loader, so they can see the plugin jars.
		ClassLoader classLoader = new URLClassLoader(jars.toArray(new URL[0]),
			ClassLoader.getPlatformClassLoader());

		doStart(classLoader, appClassName, installDir, args);
	}

	/**
	 * Creates the application and runs it.
	 */
	protected void doStart(ClassLoader classLoader, String appClassName, 
		File installDir, String[] args)
	{
		try
		{
			runApp(createApp(classLoader, appClassName, installDir), args);
		}
		catch (Throwable e)
		{
			System.err.println(ThrowableUtil.detailedReason(e));
			// Any failure creating or running the application ends the process with status 2.
			System.exit(2);
		}
	}

	protected Object createApp(ClassLoader classLoader, String appClassName, 
		File installDir)
		throws Exception
	{
		Map<String,Object> context = new HashMap<String,Object>();
		context.put("installDirectory", installDir);
		context.put("searchPluginErrors", searchPluginErrors);
		context.put("pluginURLs", pluginURLs);
		return classLoader.loadClass(appClassName).getConstructor(Map.class)
			.newInstance(context);
	}

	protected void runApp(Object app, String[] args)
		throws Exception
	{
		Thread.currentThread().setContextClassLoader(app.getClass().getClassLoader());
		// The cast passes args as the single String[] argument instead of spreading it as varargs.
		app.getClass().getMethod("run", String[].class).invoke(app, (Object) args);
	}

	/**
	 * Returns the installation directory; null if not found.
	 */
	public static File findInstallDir()
	{
		return Main.findInstallDirectory();
	}

	/**
	 * Returns the URLs of the <tt>plugin.xml</tt> files found in the folders 
	 * of <tt>installDir/plugin/</tt>.
	 *
	 * @param errors receives the folders which are not plugins
	 * @param jars receives the URLs of the jars found in the plugin folders
	 */
	public static URL[] findPlugins(File installDir, List<String> errors, List<URL> jars)
	{
		ArrayList<URL> urls = new ArrayList<URL>();
		// A null directory, or no readable plugin folder, gives no plugins and no errors.
		File[] dirs = (installDir == null)? null : 
			new File(installDir, "plugin").listFiles(File::isDirectory);
		if (dirs == null)
			return new URL[0];
		// Sorted because listFiles gives no order; plugins and jars keep the same order on every
		// run.
		Arrays.sort(dirs);
		for (File dir : dirs)
		{
			File pluginFile = new File(dir, "plugin.xml");
			if (!pluginFile.isFile())
			{
				errors.add("'" + dir + "': " + Msg.msg("noPluginFile"));
				continue;
			}
			urls.add(com.obdelio.util.FileUtil.fileToURL(pluginFile));
			File[] files = dir.listFiles((d, name) -> name.endsWith(".jar"));
			Arrays.sort(files);
			for (File jar : files)
				jars.add(com.obdelio.util.FileUtil.fileToURL(jar));
		}
		return urls.toArray(new URL[0]);
	}
}
