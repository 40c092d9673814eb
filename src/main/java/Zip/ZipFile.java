/*
 * Converts between a plain file and a one-entry zip archive in the Vars.tmpDire directory:
 * comprime writes name into name.zip, logging through Vars.logSec, then deletes the source, and
 * descomprime copies an archive's first entry out.
 */
package Zip;

import Variables.Vars;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipFile {

	public static void descomprime(String zipFile,Vars vars) throws ZipException, IOException,Exception {
		byte[] buf = new byte[4048];
		FileInputStream fis = new FileInputStream(Vars.tmpDire + zipFile);
		FileOutputStream fos = null;
		try {

		// The output name is the text before the first ".zip", so "datos.zip" becomes "datos"; a
		// name without ".zip" makes indexOf return -1 and substring throw before any output is
		// created.
		fos = new FileOutputStream(Vars.tmpDire
				+ zipFile.substring(0, zipFile.indexOf(".zip")));

		ZipInputStream zis = new ZipInputStream(fis);
		zis.getNextEntry();
		int n;
		while ((n = zis.read(buf)) != -1)
			fos.write(buf, 0, n);
		fos.close();
		zis.close();
		} finally {
			// Both files are closed also when the name or the archive is wrong; after success
			// this does nothing.
			if (fos != null)
				fos.close();
			fis.close();
		}
	}

	public static void comprime(String filename,Vars vars) throws ZipException,
			IOException,Exception {
		int n;
		byte[] buf = new byte[4048];
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			Vars
					.logSec("    Compresión del archivo " + Vars.tmpDire
							+ filename + " en " + Vars.tmpDire + filename
							+ ".zip");
			fis = new FileInputStream(Vars.tmpDire + filename);
			fos = new FileOutputStream(Vars.tmpDire + filename
					+ ".zip");
			ZipOutputStream zos = new ZipOutputStream(fos);
			// The fixed entry name lets descomprime restore the content from the first entry
			// whatever the file was called.
			ZipEntry zipEntry = new ZipEntry("zip");
			zos.putNextEntry(zipEntry);
			while ((n = fis.read(buf)) != -1)
				zos.write(buf, 0, n);
			fis.close();
			zos.close();
			// The source is removed only after the archive is closed; any earlier exception skips
			// this, keeping the original.
			new File(Vars.tmpDire + filename).delete();
		} catch (ZipException zex) {
			Vars.logSec("*** ZIP Error al comprimir el archivo: "
					+ zex.getMessage());
			throw zex;
		} catch (IOException ioex) {
			Vars.logSec("*** IO Error al comprimir el archivo: "
					+ ioex.getMessage());
			throw ioex;
		} catch (Exception ex) {
			Vars.logSec("*** Error al comprimir el archivo: " + ex.getMessage());
			throw ex;
		} finally {
			// After an error the files are closed here; after success this does nothing.
			if (fis != null)
				fis.close();
			if (fos != null)
				fos.close();
		}
	}
}
