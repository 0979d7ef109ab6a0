/*
 * Loads the compiled test problem into a ProblemLoader from the class bytes and runs one unit
 * through it. It then saves the loader's state with writeExternal and restores it into a second
 * loader, which goes on with the next unit and finishes the sum.
 */
package garmetix.requestserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;

import org.junit.Test;

import garmetix.ClientInfo;
import garmetix.TestProblem;

public class ProblemLoaderTest {

	@Test
	public void loadsDataManagerFromItsBytesAndRestoresIt() throws Exception {
		File problem = Files.createTempDirectory("problem").toFile();
		File dev = TestProblem.compile(problem);
		URL[] urls = { dev.toURI().toURL() };
		File work = new File(problem, "work");
		// The data manager's bytes are kept because the restoring constructor needs them again
		// alongside the saved stream.
		byte[] dataManager = Files.readAllBytes(new File(dev, "SumDataManager.class").toPath());
		Properties properties = new Properties();
		properties.setProperty("clientIP", "10.0.0.1");
		ClientInfo client = new ClientInfo(properties);

		ProblemLoader loader = new ProblemLoader(Logger.getAnonymousLogger(), urls, work);
		loader.loadTask(Files.readAllBytes(new File(dev, "SumTask.class").toPath()));
		loader.loadDataManager(dataManager);
		assertEquals("SumTask", loader.getTaskName());
		assertEquals("SumDataManager", loader.getDataManagerName());
		Vector unit = loader.getDataUnit(client);
		assertEquals(1, unit.get(0));
		assertEquals(10, unit.get(1));
		// 55 is 1 + 2 + ... + 10, ten of the forty numbers, so the problem is not finished yet and
		// sum.txt holds 55.
		loader.processResults(client, 1L, result(55L, 10));
		assertFalse(loader.isFinished());
		assertEquals("55", Files.readString(new File(work, "sum.txt").toPath()));

		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(saved);
		loader.writeExternal(out);
		out.close();
		ProblemLoader restored = new ProblemLoader(dataManager,
				new ObjectInputStream(new ByteArrayInputStream(saved.toByteArray())), Logger.getAnonymousLogger(), urls,
				work);
		assertEquals("SumTask", restored.getTaskName());
		// The restored state goes on at 11, after the unit already handed out.
		assertEquals(11, restored.getDataUnit(client).get(0));
		// The sum of 11..40 is 765 over 30 numbers; with the first unit all 40 are summed, and 55
		// + 765 = 820.
		restored.processResults(client, 2L, result(765L, 30));
		assertTrue(restored.isFinished());
		assertEquals("820", Files.readString(new File(work, "sum.txt").toPath()));
	}

	private Vector result(long sum, int count) {
		Vector results = new Vector();
		results.add(sum);
		results.add(count);
		return results;
	}
}
