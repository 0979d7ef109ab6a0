package garmetix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.Test;

import garmetix.da.execution.Execution;
import garmetix.da.requestserver.RequestServerState;
import garmetix.stubs.RootServer;
import garmetix.util.Compressor;

public class ExecutionTest extends ExecutionFixture {

	@Test
	public void theWholeWay() throws Exception {
		start(Map.of(), 7);
		Vector first = unit(A), second = unit(B);
		assertEquals(7L, first.get(3));
		// Index 2 of a unit is its unit id, so the two clients get different units; index 3 is the
		// execution id.
		assertFalse(first.get(2).equals(second.get(2)));
		Vector algorithm = server.client.getAlgorithm(A, 7L);
		assertTrue(((byte[]) algorithm.get(0)).length > 0);
		assertEquals("7", new String((byte[]) algorithm.get(3)));

		server.answer(A, first, 1000);
		server.answer(B, second, 1000);
		// Four answers cover all four units of the execution.
		server.answer(A, unit(A), 1000);
		server.answer(B, unit(B), 1000);
		// solution waits for R7.zip.part and the notification, then reads sum.txt; 820 is the sum
		// that appears once all four units are answered.
		assertEquals("820", new String(solution("R7")));
		assertTrue(root.calls.contains("notifyEndedExecution 127.0.0.1 7 results=4 pendingUnits=0"));
		// After the execution ends, the server deletes its executions/7 folder.
		ServerProcess.await(30, () -> !server.file("executions/7").exists());
	}

	@Test
	public void twoExecutionsAddedTogether() throws Exception {
		start(Map.of(), 11, 12);
		// A alone answers eight units, four from each execution, and both executions end with the
		// same sum.
		for (int i = 0; i < 8; i++)
			server.answer(A, unit(A), 1000);
		assertEquals("820", new String(solution("R11")));
		assertEquals("820", new String(solution("R12")));
	}

	@Test
	public void whatTheFTPServerRefusesIsNotTakenAsDone() throws Exception {
		start(Map.of(), 16);
		// an execution the root server did not ship is not downloaded
		assertTrue(server.request.addExecution(new Execution(17, Execution.Priority.NORMAL, "u", "g", TestProblem.NAME)));
		// addExecution still accepts execution 17; the failed download shows only in the error
		// log.
		ServerProcess.await(30, () -> server.log("error0.log").contains("did not send /executions/17/17.zip"));
		// a solution the FTP server refuses to store is not reported
		Field ftp = RootServer.class.getDeclaredField("ftpServer");
		ftp.setAccessible(true);
		UserManager users = ((DefaultFtpServer) ftp.get(root)).getServerContext().getUserManager();
		BaseUser user = (BaseUser) users.getUserByName(RootServer.USER);
		user.setAuthorities(user.getAuthorities().stream().filter(authority -> !(authority instanceof WritePermission))
				.collect(Collectors.toList()));
		users.save(user);
		for (int i = 0; i < 4; i++)
			server.answer(A, unit(A), 1000);
		ServerProcess.await(30, () -> server.log("error0.log").contains("did not store /solutions/R16.zip.part"));
		// Since the zip was never stored, no R notification for execution 16 reaches the root.
		assertFalse(root.calls.contains("notifyEndedExecution 127.0.0.1 16 R"));
	}

	@Test
	public void theWholeWayOverFTPS() throws Exception {
		ftps = true;
		start(Map.of("rootserver.transfer.client", "ftps"), 8);
		for (int i = 0; i < 4; i++)
			server.answer(A, unit(A), 1000);
		assertEquals("820", new String(solution("R8")));
		assertArrayEquals(Files.readAllBytes(new File(folder, RootServer.KEYSTORE).toPath()),
				Files.readAllBytes(server.file(RootServer.KEYSTORE).toPath()));
	}

	@Test
	public void controlFromTheRootServer() throws Exception {
		// With at most two executions allowed, adding execution 9 fills the server.
		start(Map.of("requestserver.max.executions", "2"), 8);
		TestProblem.ship(folder, 9);
		assertTrue(server.request.addExecution(new Execution(9, Execution.Priority.HIGH, "u", "g", TestProblem.NAME)));
		// a full server takes no more executions and offers nothing to the root server's scheduling
		assertFalse(server.request.addExecution(new Execution(15, Execution.Priority.HIGH, "u", "g", "sum")));
		assertEquals(0F, server.request.getServerValueToScheduling(), 0);
		// both loaded, then scheduled
		ServerProcess.await(30, () -> server.log("system0.log").split("fully added").length > 2);
		// The wait above ends once "fully added" appears at least twice, one time for each
		// execution, since split then gives more than two parts. The 300 ms pause gives the
		// scheduler time before the state is read.
		Thread.sleep(300);
		Object[] information = server.request.getExecutionsInformation();
		assertEquals(RequestServerState.WORKING, information[0]);
		// information[1] holds one row per scheduled execution.
		assertEquals(2, ((Object[][]) information[1]).length);
		// the higher priority is served first
		Vector first = unit(B);
		// The first unit comes from execution 9, the HIGH one, even though execution 8 was added
		// first.
		assertEquals(9L, first.get(3));
		server.answer(B, first, 1000);
		server.request.pauseExecution(8);
		server.request.pauseExecution(9);
		// With both executions paused, the answer holds no unit; resuming 8 alone brings its units
		// back.
		assertEquals(1, server.work(A, 100, 128).size());
		server.request.resumeExecution(8);
		Vector unit = unit(A);
		assertEquals(8L, unit.get(3));
		server.answer(A, unit, 1000);

		Vector<String> status = (Vector<String>) Compressor.decompress(server.request.getExecutionStatus(8, Locale.ENGLISH));
		// Status lines start with a space; one answered unit shows as 10 of 40 summed.
		assertTrue(status.contains(" Execution ID: 8"));
		assertTrue(status.contains(" Results received: 1"));
		assertTrue(status.contains(" Summed 10 of 40"));
		assertTrue(Compressor.decompress(server.request.getExecutionErrors(8)) instanceof Vector);

		// Stopping 8 with true returns 0 and uploads K8, which holds the partial sum of the one
		// answered unit.
		assertEquals(0, server.request.stopExecution(8, true));
		assertEquals("55", new String(solution("K8")));
		// Stopping 9 with false returns 1, deletes its folder and sends the root nothing about 9;
		// stopping 9 a second time returns -1.
		assertEquals(1, server.request.stopExecution(9, false));
		ServerProcess.await(30, () -> !server.file("executions/9").exists());
		assertFalse(root.calls.stream().anyMatch(call -> call.contains(" 9 ")));
		assertEquals(-1, server.request.stopExecution(9, false));
	}

	@Test
	public void unitsGivenUpTooOftenStopTheExecution() throws Exception {
		start(Map.of(), 10);
		unit(A);
		// asking again gives the held unit up to the expired store; the client gets another one
		for (int i = 0; i < 20 && !root.calls.contains("notifyEndedExecution 127.0.0.1 10 E"); i++)
			server.work(A, 100, 128);
		// The loop above ends once the root has the E notification, or after 20 requests. The
		// error log then shows the execution ended because a unit expired six times.
		solution("E10");
		assertTrue(server.log("error0.log").contains("unit expired 6 times"));
	}

	@Test
	public void extensionsAndAlgorithmErrors() throws Exception {
		start(Map.of(), 13);
		Vector first = unit(A);
		Long unitTime = (Long) first.get(4);
		// While the client holds unit 1, an extension returns the unit time found at index 4 of
		// the unit.
		assertEquals(unitTime, server.client.getExtension(A, 1L, 13L));
		Vector second = unit(A);
		// Asking again gave unit 1 up, so the next unit has id 2.
		assertEquals(2L, second.get(2));
		// unit 1, given up, is in the expired store: an extension brings it back
		assertEquals(1, server.file("executions/13/expired").list().length);
		assertEquals(unitTime, server.client.getExtension(A, 1L, 13L));
		assertEquals(0, server.file("executions/13/expired").list().length);
		// An unknown unit gets 0 as its extension.
		assertEquals(0L, (long) server.client.getExtension(A, 99L, 13L));

		server.client.sendAlgorithmError(A, 2L, 13L, "java.lang.OutOfMemoryError: Java heap space");
		// Unit 2's pending file name starts with its id; the test splits the name at underscores
		// and checks fields 3 and 6 after the error.
		String[] name = server.file("executions/13/pending").list((dir, file) -> file.startsWith("2_"))[0].split("_");
		assertEquals("1", name[3]);
		assertEquals("40", name[6]);
		// a client that answered with an error gets no more units of the execution
		assertEquals(1, server.work(A, 100, 128).size());
		// Repeated errors on unit 1 end the execution as E13 within at most ten sends.
		for (int i = 0; i < 10 && !root.calls.contains("notifyEndedExecution 127.0.0.1 13 E"); i++)
			server.client.sendAlgorithmError(A, 1L, 13L, "java.lang.ArithmeticException");
		solution("E13");
		assertTrue(server.log("error0.log").contains("unit caused multiple algorithm exceptions"));
	}

	@Test
	public void resultsOfAnUnknownUnitAreLoggedAndLeftOut() throws Exception {
		start(Map.of(), 14);
		Vector unit = unit(A);
		// Setting index 2 to 99 sends results for a unit the server never handed out.
		unit.set(2, 99L);
		server.answer(A, unit, 1000);
		ServerProcess.await(30, () -> server.log("error0.log")
				.contains("Results Work Unit 99 of the execution 14 does not exist in the pending units"));
		// With unit id 1 restored, the same results are counted; the status shows one result, and
		// a null locale still produces it.
		unit.set(2, 1L);
		server.answer(A, unit, 1000);
		Vector<String> status = (Vector<String>) Compressor.decompress(server.request.getExecutionStatus(14, null));
		assertTrue(status.contains(" Results received: 1"));
	}
}
