package com.belnovia.viaprotect.model.sensor;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

import sensors.ClassLoaderHelper;
import sensors.JsonField;
import sensors.StreamUtil;

/**
 * APK path, file name, size and digest for one package.
 */
public class ApkInfo {

	@JsonField(name = "apkPath")
	String apkPath;

	@JsonField(name = "apkName")
	String apkName;

	@JsonField(name = "hash")
	String hash;

	@JsonField(name = "mPackageName")
	String packagename;

	@JsonField(name = "fileSize")
	double fileSize;
	
	public ApkInfo(String apkPath, String packageName) {
		this.apkPath = apkPath;		
		this.packagename = packageName;
		apkName = initName();
	}

	private String initName() {
		return new File(apkPath).getName();
	}

	/**
	 * A zero-length file returns early, leaving hash null and fileSize 0. The digest comes from
	 * whichever provider serves SHA1, so it works in any process.
	 */
	public void calcSHAandFileSize() throws Throwable {
		File f = new File(apkPath);
		long bytesCount=f.length();
		if (bytesCount==0)
			return;		
		// The size in MiB with its fraction: 1,572,864 bytes gives 1.5.
		this.fileSize = bytesCount / (1024.0 * 1024);

		FileInputStream fis = null;

		try {
			fis = new FileInputStream(f);
			byte[] byteArray = new byte[1024 * 8];

			MessageDigest sha1 = MessageDigest.getInstance("SHA1");


			int length = -1;
			// Reads in 8 KiB chunks so large APKs are never held in memory whole.
			while ((length = fis.read(byteArray)) != -1)
				sha1.update(byteArray, 0, length);

			byte[] digest = sha1.digest();
			// the digest is turned into a string by a method looked up reflectively
			try
            {
                Object args[] = new Object[1];

                args[0] =digest;
                hash= (String) ClassLoaderHelper.loadClass("o.dC").getMethod("\u02ca", new Class[]{
                    byte[].class
                }).invoke(null, args);
            }
            catch (Throwable et)
            {
                // Rethrows the cause so the caller sees what the invoked method threw, not the
                // reflective wrapper.
                throw et.getCause();
            }

		} finally {
			StreamUtil.closeQuietly(fis);
		}
	}
}
