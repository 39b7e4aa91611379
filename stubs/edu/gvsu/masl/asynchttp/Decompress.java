// Replacement for the asynchttp library's Decompress: unpacks every entry of a zip into a folder.
package edu.gvsu.masl.asynchttp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Decompress {
	private final String zipFile, location;

	public Decompress(String zipFile, String location) {
		this.zipFile = zipFile;
		this.location = location;
	}

	public void unzip() {
		try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile))) {
			for (ZipEntry ze; (ze = zin.getNextEntry()) != null; ) {
				File f = new File(location, ze.getName());
				if (ze.isDirectory()) {
					f.mkdirs();
				} else {
					f.getParentFile().mkdirs();
					Files.copy(zin, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
