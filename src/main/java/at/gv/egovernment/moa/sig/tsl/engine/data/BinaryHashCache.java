/*
 * A single shared instance: initialize must set the folder before add or get, and the hex digest
 * from sha256Hex serves both as the file name and as the certHash the engine stores.
 */
package at.gv.egovernment.moa.sig.tsl.engine.data;

import iaik.x509.X509Certificate;

import java.io.*;
import java.nio.file.Files;
import java.security.*;
import java.security.cert.CertificateException;
import java.util.HexFormat;

// the TSL service certificates, each as DER in a file named by its SHA-256 hex
public class BinaryHashCache {

	private static final BinaryHashCache INSTANCE = new BinaryHashCache();

	private File folder;

	public static BinaryHashCache getInstance() {
		return INSTANCE;
	}

	public void initialize(String path) {
		folder = new File(path);
		folder.mkdirs();
	}

	public void add(java.security.cert.X509Certificate cert) throws CertificateException, IOException {
		byte[] der = cert.getEncoded();
		// Writing the same certificate again replaces its file with identical bytes.
		Files.write(new File(folder, sha256Hex(der)).toPath(), der);
	}

	public X509Certificate get(String hash) throws CertificateException, IOException {
		// A hash with no file fails with an IOException.
		return new X509Certificate(Files.readAllBytes(new File(folder, hash).toPath()));
	}

	public static String sha256Hex(byte[] data) {
		try {
			// Gives 64 lowercase hex characters for the 32-byte digest.
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
