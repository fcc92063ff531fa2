package com.evsavex.android;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Checks, downloads or unpacks the game data in the game directory. The packages are zip archives:
 * in a stand-alone build those carried in the APK under assets/, in a download build the expansion
 * files that the licensed answer lists, which the install waits for. Each is fetched into the game
 * directory, verified, unpacked there and removed; after the last one the installation is marked
 * complete. Every step is reported to the listener, and a failed step ends the install.
 */
public class GameInstaller extends AsyncTask<Runnable, Void, Boolean>
{
	public static final int ERROR_SIZE = 1;
	public static final int ERROR_ARCHIVE = 2;

	private static final String INSTALLED_MARKER = ".installed";
	private static final String ASSETS = "assets/";

	/**
	 * A package to install: its file name, the URL it is fetched from and its size in bytes.
	 */
	public static class Package
	{
		final String m_name;
		final String m_url;
		final long m_size;

		public Package(String name, String url, long size)
		{
			m_name = name;
			m_url = url;
			m_size = size;
		}
	}

	private final GameInstallerProgressListener m_listener;
	private final String m_apkPath;
	private final File m_gameDirectory;
	private List<Package> m_expansionFiles = null;

	public GameInstaller(GameInstallerProgressListener listener, String apkPath, String gameDirectory)
	{
		m_listener = listener;
		m_apkPath = apkPath;
		m_gameDirectory = new File(gameDirectory);
	}

	/**
	 * Hands the expansion files of a licensed answer to the launcher's installer, whose download
	 * waits for them.
	 */
	public static void setExpansionFiles(List<Package> files)
	{
		GameInstaller installer = LaunchActivity.m_gameInstaller;
		if (installer != null)
		{
			synchronized (installer)
			{
				installer.m_expansionFiles = files;
				installer.notifyAll();
			}
		}
	}

	public void checkSdCard()
	{
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			m_listener.onSdCardError(state);
		}
	}

	public boolean checkGameInstallation()
	{
		return new File(m_gameDirectory, INSTALLED_MARKER).exists();
	}

	@Override
	protected Boolean doInBackground(Runnable... params)
	{
		String name = m_apkPath;
		try
		{
			List<Package> packages = LaunchActivity.STAND_ALONE_BUILD ? apkPackages() : expansionFiles();
			m_gameDirectory.mkdirs();
			for (Package p : packages)
			{
				name = p.m_name;
				if (isCancelled() || !install(p))
				{
					return false;
				}
			}
			new FileOutputStream(new File(m_gameDirectory, INSTALLED_MARKER)).close();
			return true;
		}
		catch (InterruptedException e)
		{
			// cancelled while waiting for the licensed answer
			return false;
		}
		catch (IOException e)
		{
			m_listener.onPackageError(name, ERROR_ARCHIVE);
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean bInstalled)
	{
		m_listener.onInstallFinished(bInstalled);
	}

	private List<Package> apkPackages() throws IOException
	{
		List<Package> packages = new ArrayList<Package>();
		ZipFile apk = new ZipFile(m_apkPath);
		try
		{
			for (Enumeration<? extends ZipEntry> e = apk.entries(); e.hasMoreElements();)
			{
				ZipEntry entry = e.nextElement();
				String path = entry.getName();
				if (path.startsWith(ASSETS) && path.endsWith(".zip"))
				{
					String url = "jar:" + new File(m_apkPath).toURI() + "!/" + path;
					packages.add(new Package(path.substring(path.lastIndexOf('/') + 1), url, entry.getSize()));
				}
			}
		}
		finally
		{
			apk.close();
		}
		return packages;
	}

	private synchronized List<Package> expansionFiles() throws InterruptedException
	{
		while (m_expansionFiles == null)
		{
			wait();
		}
		return m_expansionFiles;
	}

	/**
	 * Fetches, verifies and unpacks one package. Returns false once it has reported why it stopped,
	 * or when the install was cancelled.
	 */
	private boolean install(Package p) throws IOException
	{
		m_listener.onPackageBegin(p.m_name, (int) p.m_size);
		if (new StatFs(m_gameDirectory.getPath()).getAvailableBytes() < p.m_size)
		{
			m_listener.onNoFreeSpaceError((int) p.m_size);
			return false;
		}

		InputStream in;
		try
		{
			in = new URL(p.m_url).openStream();
		}
		catch (IOException e)
		{
			m_listener.onNoInternetError();
			return false;
		}
		File file = new File(m_gameDirectory, p.m_name);
		if (!copy(in, file, true))
		{
			return false;
		}

		m_listener.onPackageVerify();
		if (file.length() != p.m_size)
		{
			m_listener.onPackageError(p.m_name, ERROR_SIZE);
			return false;
		}
		ZipFile zip;
		try
		{
			zip = new ZipFile(file);
		}
		catch (ZipException e)
		{
			m_listener.onPackageError(p.m_name, ERROR_ARCHIVE);
			return false;
		}
		try
		{
			int count = zip.size(), done = 0;
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();)
			{
				ZipEntry entry = e.nextElement();
				File target = new File(m_gameDirectory, entry.getName());
				if (entry.isDirectory())
				{
					target.mkdirs();
				}
				else
				{
					target.getParentFile().mkdirs();
					if (!copy(zip.getInputStream(entry), target, false))
					{
						return false;
					}
				}
				m_listener.onPackageUnpack(p.m_name, ++done * 100 / count);
			}
		}
		finally
		{
			zip.close();
		}
		file.delete();
		m_listener.onPackageDone(p.m_name);
		return true;
	}

	/**
	 * Copies the stream into the file, reporting the bytes written so far when it is a download.
	 * Returns false when the install is cancelled on the way.
	 */
	private boolean copy(InputStream in, File target, boolean bDownload) throws IOException
	{
		byte[] buffer = new byte[16384];
		int written = 0;
		OutputStream out = new FileOutputStream(target);
		try
		{
			for (int n; (n = in.read(buffer)) > 0;)
			{
				if (isCancelled())
				{
					return false;
				}
				out.write(buffer, 0, n);
				written += n;
				if (bDownload)
				{
					m_listener.onPackageDownload(written);
				}
			}
			return true;
		}
		finally
		{
			out.close();
			in.close();
		}
	}
}
