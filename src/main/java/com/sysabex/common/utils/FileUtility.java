/*
 * Reads, writes, appends and copies whole files as bytes or text. The three text methods (append,
 * write, read-and-empty) each hold the shared DATA_LOCK monitor for their whole file access, so
 * within one process they run one at a time; byte reading and copying take no lock. readFileText
 * empties the file after reading, so appended text is consumed once: append then read returns
 * everything written since the last read and leaves an empty file. The text methods report failure
 * through a false or empty return, while the byte and copy methods throw IOException.
 */
package com.sysabex.common.utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.channels.FileChannel;

public class FileUtility {

	public static String SEPARATOR = "ut_sep";
	public static String SEPARATOR_NEW_LINE = "ut_sep_nl";
	
	/**
	 * A zero-length array used only as a monitor; because it is public, other code can synchronize
	 * on it and so serialize with these methods.
	 */
	public static final Object[] DATA_LOCK = new Object[0];
	
	private FileUtility() {
	}

	public static byte[] convertFileToBytes(File file) throws IOException {
		byte[] bytes = new byte[(int) file.length()];

		BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
		try {
			in.read(bytes, 0, bytes.length);
		} finally {
			in.close();
		}

		return bytes;
	}
	
	/**
	 * Opening a FileOutputStream without the append flag creates the file if absent and truncates
	 * it to zero bytes if present; readFileText relies on that truncation to empty the file.
	 */
	private static void createFile(File file) throws IOException{
		FileOutputStream outputStream = new FileOutputStream(file);
		outputStream.flush();
		outputStream.close();
	}

	/**
	 * Returns false for a null file, for an unwritable file, or when any Throwable is caught and
	 * printed.
	 */
	public static boolean appendStringToFile(final String string, File file) {
		
		boolean result = false;

		try {
			synchronized (DATA_LOCK) {
				if(file == null){
					return false;
				}
				if (!file.exists()) {
					createFile(file);
				}
				if (file.canWrite()) {
					file.createNewFile();
					// The true flag opens the file in append mode, so existing content stays ahead
					// of the new text.
					Writer out = new BufferedWriter(new FileWriter(file, true), 1024);
					out.write(string);
					out.close();
					result = true;
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return result;
	}
	
	// Reads the whole file and then empties it
	public static String readFileText(File file){
		StringBuilder text = new StringBuilder();
		try {
			synchronized (DATA_LOCK) {
				// Each line is re-terminated with '\n', so CRLF endings become LF and a last line
				// without a newline gains one: "a\r\nb" is returned as "a\nb\n".
				BufferedReader br = new BufferedReader(new FileReader(file));
				String line;

				try {
					while ((line = br.readLine()) != null) {
						text.append(line);
						text.append('\n');
					}
				} finally {
					br.close();
				}
				// Truncation comes only after a full read inside the same lock, so no append can
				// land between the read and the emptying; if reading throws, this is skipped and
				// the file is left as it was.
				createFile(file);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return text.toString();
	}

	/**
	 * Copies the whole source through channels from offset 0; the destination is created or
	 * truncated before the transfer.
	 */
	public static void copyFile(File sourceFile, File destFile) throws IOException {
		FileChannel source = new FileInputStream(sourceFile).getChannel();
		FileChannel dest = new FileOutputStream(destFile).getChannel();
		try {
			source.transferTo(0, source.size(), dest);
		} finally {
			if (source != null) {
				source.close();
			}
			if (dest != null) {
				dest.close();
			}
		}
	}

	/**
	 * Only an IOException is swallowed and turned into false; other exceptions propagate to the
	 * caller.
	 */
	public static boolean writeStringAsFile(final String fileContents, File file) {
		boolean result = false;
		try {
			synchronized (DATA_LOCK) {
				if(file == null){
					return false;
				}
				if (!file.exists()) {
					createFile(file);
				}
				file.createNewFile();
				// Without the append flag FileWriter truncates, so afterwards the file holds
				// exactly fileContents.
				Writer out = new BufferedWriter(new FileWriter(file), 1024);
				out.write(fileContents);
				out.close();
				result = true;
			}
		} catch (IOException e) {
		}
		return result;
	}

}
