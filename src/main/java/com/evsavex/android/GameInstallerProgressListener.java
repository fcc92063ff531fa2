package com.evsavex.android;

/**
 * What a GameInstaller reports while it checks, downloads and unpacks the game data. All but
 * onInstallFinished may be called from the installer's background thread.
 */
public interface GameInstallerProgressListener
{
	void onPackageBegin(String name, int size);

	void onPackageDownload(int bytesWritten);

	void onPackageVerify();

	void onPackageUnpack(String name, int percent);

	void onPackageError(String name, int error);

	void onPackageDone(String name);

	void onSdCardError(String errorState);

	void onNoInternetError();

	void onNoFreeSpaceError(int needed);

	void onInstallFinished(boolean bInstallOccured);
}
