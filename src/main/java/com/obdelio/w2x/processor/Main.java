/*
 * Implements the w2x command line. It sets up the XML resolver from the installation directory and
 * loads plugins, with a context class loader over their jars. It then reads an optional leading
 * version or verbosity flag, lets Processor consume the options, and converts the remaining input
 * .docx file into the output file. The exit status is 0 after printing the version or output
 * produced by the options, 1 on usage errors, and 2 on any other exception. The installation
 * directory is found through the class path.
 */
package com.obdelio.w2x.processor;

import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.SimpleProgressMonitor;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;

/**
 * This it the class whose <code>main</code> method implement the w2x command.
 *
 * @hidden
 */
public final class Main
{
	private static final String USAGE1 = 
		"Usage: w2x [-version] [-v|-vv|-vvv] [Options] [-liststeps] in_docx_file out_file\n\n";	
		
	private static final String USAGE2 = 
		"-version\n" + 
		"    Print version number and exit.\n" +
		"-v|-vv|-vvv\n" +
		"    Verbose.\n" +
		"-liststeps\n" +
		"    List the conversion steps to be executed and exit.";
		
	private static final String USAGE3 = 
		"Use '-?' to list options.";

	private Main()
	{
		// noop
	}
	
	/**
	 * Silly <code>main</code> method.
	 */
	public static void main(String[] args)
	{	
		// If no installation directory with xed/ and xslt/ is found, this returns false without
		// initializing anything, and the run continues.
		initResolver();
		ArrayList<String> pluginErrors = new ArrayList<String>();
		ArrayList<URL> jars = new ArrayList<URL>();
		// pluginErrors and jars are passed in to be filled; the jars feed the class loader below
		// and the errors are printed by initPlugins.
		URL[] pluginURLs = Start.findPlugins(findInstallDirectory(), pluginErrors, jars);
		// The step classes of the plugins are loaded from their jars, as in w2x-app.
		Thread.currentThread().setContextClassLoader(new URLClassLoader(
			jars.toArray(new URL[0]), Main.class.getClassLoader()));
		initPlugins(pluginErrors.toArray(StringUtil.EMPTY_LIST), pluginURLs);
		
	    Console.MessageType messageLevel = Console.MessageType.INFO;	    
	    String opt;
	    // Only the first argument is checked. E.g. "-vv in.docx out.html" sets DEBUG and leaves
	    // two arguments. Any other argument starting with -v, such as "-verbose", is removed
	    // without changing the level.
	    if (args.length > 0 && (opt = args[0]).startsWith("-v"))
	    {
	    	if ("-version".equals(opt))
	    	{
				System.out.println("ObdeLio Word To XML Evaluation Edition 1.6.0");
				System.exit(0);
	    	}
	    	
	    	if ("-vv".equals(opt) || "-vvv".equals(opt))
	    		messageLevel = Console.MessageType.DEBUG;
	    	else if ("-v".equals(opt))
	    		messageLevel = Console.MessageType.VERBOSE;
	    		
	    	args = StringList.removeAt(args, 0);
	    }
				
		Processor processor = new Processor();
		StringBuilder sb = new StringBuilder();
		
		try
		{
			// configure returns the index of the first argument left after the options.
			int firstArg = processor.configure(args, sb);
			
			// Any text configure appended to sb is printed instead of converting, and the run
			// exits with status 0.
			if (sb.length() > 0)			
			{
				System.out.println(sb);
				System.exit(0);
			}
	
			File docxFile = null;
			File resultFile = null;
			// Exactly two arguments must remain, e.g. firstArg 3 needs args.length 5. Otherwise
			// usage(null) prints the short usage and exits with status 1, so the null files are
			// never processed.
			if (firstArg + 2 == args.length)
			{
				docxFile = new File(args[firstArg]);
				resultFile = new File(args[firstArg+1]);				
			}
			else
				usage(null);
			
			SimpleProgressMonitor monitor = new SimpleProgressMonitor(messageLevel);
			
			processor.process(docxFile, resultFile, monitor);
		}
		catch (UsageException e)
		{
			usage(e);
		}
		catch (Exception e)
		{
			System.err.println(errorReason(e));
			System.exit(2);
		}
	}
		
	/**
	 * With an exception, the message holds the option documentation and the error joined by
	 * UsageException.joinMessage; without one, it ends with the hint to use '-?'. Both paths exit
	 * with status 1.
	 */
	private static void usage(UsageException e)
	{
		String detailedUsage;
		
		if (e != null)
		{
			detailedUsage = USAGE1 + e.optionsDoc + "\n\n" + USAGE2;
			detailedUsage = UsageException.joinMessage(detailedUsage, 
				e.error, e.errorURL);
		}
		else
			detailedUsage = USAGE1 + USAGE2 + "\n\n" + USAGE3;
				
		System.err.println(detailedUsage);
		System.exit(1);
	}
	
	private static String errorReason(Exception ex)
	{
		String reason;
		
		// NullPointerException and IndexOutOfBoundsException get ThrowableUtil.detailedReason;
		// every other exception gets ThrowableUtil.reason.
		if (ex instanceof NullPointerException ||
	 	    ex instanceof IndexOutOfBoundsException)
	 	{
	 		reason = ThrowableUtil.detailedReason(ex);
	 	}
	 	else
	 		reason = ThrowableUtil.reason(ex);
	
		return reason;
	}
	
	// +-----------------------------------------------------------------------
	// | Resolver initialization
	// +-----------------------------------------------------------------------

	/*
	 * Initializes the XML resolver and returns true if an installation 
	 * directory containing xed/ and xslt/ is found; returns false otherwise.
	 */	
	public static final boolean initResolver()
	{
		File instdir = findInstallDirectory();
		return initResolver(instdir);
	}

	/**
	 * Same as {@link #initResolver()} for installation directory 
	 * <code>instdir</code>, which may be null.
	 */
	public static final boolean initResolver(File instdir)
	{
		// Both the xed/ and xslt/ subdirectories must exist; otherwise the resolver is left as it
		// is.
		if (instdir == null ||
		    !new File(instdir, "xed").isDirectory() ||
		    !new File(instdir, "xslt").isDirectory())
		{
			return false;
		}

		URL instdirURL = FileUtil.fileToURL(instdir);
		
		Processor.initResolver(instdirURL);
		
		return true;
	}

	// +-----------------------------------------------------------------------
	// | Plugins
	// +-----------------------------------------------------------------------

	/**
	 * Reports <code>searchPluginErrors</code> on stderr and makes the plugins 
	 * described by the <tt>plugin.xml</tt> files <code>pluginURLs</code> 
	 * available as output formats (see {@link Processor#getPlugins}).
	 */
	public static void initPlugins(String[] searchPluginErrors, URL[] pluginURLs)
	{
		// The arguments of the plugins may refer to w2x: URLs.
		Processor.initResolver(null);

		// Errors from the plugin search are printed only; they do not stop the run.
		for (String error : searchPluginErrors)
			System.err.println(error);

		// A plugin that fails to load is reported and skipped, so the remaining plugins are still
		// added.
		for (URL url : pluginURLs)
		{
			try
			{
				Processor.addPlugin(new Plugin(url));
			}
			catch (Exception e)
			{
				System.err.println(Msg.msg("cannotLoadPlugin", url, 
					ThrowableUtil.reason(e)));
			}
		}
	}

	/**
	 * Scans the class path in order and stops at the first existing w2x.jar or w2x_all.jar, or the
	 * first existing directory whose path ends in "class". Returns null if neither is found or if
	 * that entry cannot be canonicalized.
	 */
	public static File findInstallDirectory()
	{
		File result = null;
		
		String classpath = System.getProperty("java.class.path");
		if (classpath != null)
		{
			// Lookup w2x.jar or w2x_all.jar in the classpath.		
			String[] paths = StringUtil.split(classpath, 
				File.pathSeparatorChar);

			for (int i = 0; i < paths.length; ++i)
			{			
				String path = paths[i].trim();
				if (path.length() == 0)
					continue;

				// E.g. "/opt/w2x/lib/w2x.jar" yields "/opt/w2x". A matching path that is not an
				// existing file is skipped, and the scan goes on.
				if (path.endsWith("w2x_all.jar") || path.endsWith("w2x.jar"))
				{
					File jarFile = new File(path);					
					if (jarFile.isFile())
					{
						try
						{
							jarFile = jarFile.getCanonicalFile();						
						}
						catch (IOException ex)
						{
							// A jar path that cannot be canonicalized ends the search with null;
							// later entries are not tried.
							break;
						}

						// The installation directory is the parent of the
						// directory containing the jar.
						File dir = jarFile.getParentFile();
						// For a jar at the file-system root, e.g. "/w2x.jar", the parent "/" has
						// no parent, so the result stays null.
						if (dir != null)
							result = dir.getParentFile();
						break;
					}
				}
				else if (path.endsWith("class"))
				{
					// E.g. "/proj/build/class" yields "/proj/build". A path ending in "classes"
					// does not match this test.
					File classDir = new File(path); 
					if (classDir.isDirectory())
					{
						try
						{
							classDir = classDir.getCanonicalFile();
						}
						catch (IOException ex)
						{
							break;
						}
					
						result = classDir.getParentFile();
						break;
					}
				}

			}
		}		
	
		return result;
	}
}
