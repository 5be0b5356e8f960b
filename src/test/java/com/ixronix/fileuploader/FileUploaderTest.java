/*
 * Checks FileUploader against a TestRemote on loopback. An upload must carry the file's text as
 * the multipart part named file and keep the remote's reply body. Both a missing source file and a
 * 500 status must surface as IOException.
 */
package com.ixronix.fileuploader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixronix.TestRemote;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUploaderTest {
	@TempDir
	Path dir;

	@Test
	void uploadSendsTheFileAsPartFileAndKeepsTheReply() throws IOException {
		Path file = Files.writeString(dir.resolve("report.sql"), "INSERT INTO t VALUES (1);\n");
		try (TestRemote remote = new TestRemote()) {
			remote.uploadReply = "{\"err\":0}";
			FileUploader uploader = new FileUploader();
			uploader.upload(file.toString(), remote.url());
			assertEquals("INSERT INTO t VALUES (1);\n", remote.part("file"));
			assertEquals("{\"err\":0}", uploader.getResponse());
		}
	}

	@Test
	void missingFileOrServerErrorEndsInIOException() throws IOException {
		Path file = Files.writeString(dir.resolve("report.sql"), "x");
		try (TestRemote remote = new TestRemote()) {
			FileUploader uploader = new FileUploader();
			assertThrows(IOException.class, () -> uploader.upload(dir.resolve("missing.sql").toString(), remote.url()));
			// The same uploader is reused after the first failure; status 500 makes every later
			// reply non-2xx.
			remote.status = 500;
			assertThrows(IOException.class, () -> uploader.upload(file.toString(), remote.url()));
		}
	}
}
