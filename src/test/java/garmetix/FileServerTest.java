/*
 * Drives a running execution and then fetches a file from its work directory over the transfer
 * socket. download sends a gzipped UTF header and gunzips the reply. The test checks that the
 * bytes match the file on disk and that a path climbing out of the directory gets an empty reply.
 */
package garmetix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Map;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

import garmetix.transfer.properties.SocketProperties;

public class FileServerTest extends ExecutionFixture {

	/**
	 * What the socket file server at where answers to the header: the file, or nothing.
	 */
	static byte[] download(SocketProperties where, String header) throws Exception {
		try (Socket socket = new Socket(where.getHost(), where.getPort())) {
			GZIPOutputStream zip = new GZIPOutputStream(socket.getOutputStream());
			DataOutputStream out = new DataOutputStream(zip);
			out.writeUTF(header);
			out.flush();
			// finish writes the gzip trailer without closing the socket's stream, so the whole
			// header reaches the server while the reply can still be read.
			zip.finish();
			byte[] answer = socket.getInputStream().readAllBytes();
			// An empty reply is returned as is, since GZIPInputStream throws on a stream that has
			// no gzip header.
			if (answer.length == 0)
				return answer;
			return new GZIPInputStream(new ByteArrayInputStream(answer)).readAllBytes();
		}
	}

	@Test
	public void downloadsAWorkDirectoryFileAndRefusesPathsOutside() throws Exception {
		start(Map.of(), 7);
		Vector unit = unit(A);
		SocketProperties fileServer = (SocketProperties) unit.get(1);
		assertEquals(server.transferPort, fileServer.getPort());
		server.answer(A, unit, 1000);
		File sum = server.file("executions/7/7/7/sum.txt");
		ServerProcess.await(30, () -> sum.length() > 0);

		byte[] file = download(fileServer, "c:7:sum.txt");
		assertEquals("55", new String(file));
		assertArrayEquals(Files.readAllBytes(sum.toPath()), file);
		assertEquals(0, download(fileServer, "c:7:../../../../properties/server.properties").length);
	}
}
