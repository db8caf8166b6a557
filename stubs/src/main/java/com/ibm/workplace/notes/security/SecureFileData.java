/*
 * Stand-in for the host's file security service: records a security stamp (SHA-256 digest) of a
 * file in a stamp file beside it, and tells whether the file still matches that stamp.
 */
package com.ibm.workplace.notes.security;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

public class SecureFileData {

	private static final String STAMP_SUFFIX = ".stamp";

	private static final SecureFileData instance = new SecureFileData();

	private SecureFileData() {
	}

	public static SecureFileData getInstance() {
		return instance;
	}

	/** True while the file that dbUrl names exists and still matches the stamp recorded for it. */
	public boolean isFileSecured(String dbUrl) throws GeneralSecurityException {
		Path file = toPath(dbUrl);
		if (!Files.isRegularFile(file)) {
			return false;
		}
		Path stamp = stampOf(file);
		if (!Files.isRegularFile(stamp)) {
			return false;
		}
		try {
			byte[] recorded = Files.readString(stamp, StandardCharsets.US_ASCII).trim().getBytes(StandardCharsets.US_ASCII);
			return MessageDigest.isEqual(recorded, digest(file).getBytes(StandardCharsets.US_ASCII));
		} catch (IOException e) {
			throw new GeneralSecurityException("Cannot read the security stamp " + stamp, e);
		}
	}

	/** Records the stamp of the file that dbUrl names as it is now. */
	public void updateFileSecurity(String dbUrl) throws GeneralSecurityException {
		Path file = toPath(dbUrl);
		String digest = digest(file);
		Path stamp = stampOf(file);
		try {
			Files.writeString(stamp, digest + "\n", StandardCharsets.US_ASCII);
		} catch (IOException e) {
			throw new GeneralSecurityException("Cannot write the security stamp " + stamp, e);
		}
	}

	/** The hex SHA-256 digest of the file's content. */
	private static String digest(Path file) throws GeneralSecurityException {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		try (InputStream in = Files.newInputStream(file)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				md.update(buffer, 0, n);
			}
		} catch (IOException e) {
			throw new GeneralSecurityException("Cannot read " + file, e);
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : md.digest()) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private static Path stampOf(Path file) {
		return file.resolveSibling(file.getFileName() + STAMP_SUFFIX);
	}

	/** The file that a file: URL or a plain path names. */
	private static Path toPath(String dbUrl) throws GeneralSecurityException {
		if (dbUrl == null || dbUrl.trim().isEmpty()) {
			throw new GeneralSecurityException("No file named");
		}
		String name = dbUrl.trim();
		try {
			if (name.regionMatches(true, 0, "file:", 0, 5)) {
				try {
					return Paths.get(new URI(name));
				} catch (Exception e) {
					// not a well-formed URL (spaces, relative path): take the rest as a path
					return new File(name.substring(5)).toPath().toAbsolutePath();
				}
			}
			return Paths.get(name).toAbsolutePath();
		} catch (RuntimeException e) {
			throw new GeneralSecurityException("Not a file: " + dbUrl, e);
		}
	}
}
