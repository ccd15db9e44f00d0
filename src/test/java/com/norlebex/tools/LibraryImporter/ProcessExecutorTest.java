/*
 * Runs real shell commands through ProcessExecutor in the foreground, in the background and with
 * no command at all, and checks the response and the captured streams.
 */
package com.norlebex.tools.LibraryImporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;

import org.junit.jupiter.api.Test;

import com.zenrorel.xmlParser.LibraryImporterResponse;

class ProcessExecutorTest {

	@Test
	void foregroundCommandReturnsExitCodeOutputAndError() {
		ProcessExecutor executor = new ProcessExecutor("fg", "echo out; echo err >&2; exit 3");
		LibraryImporterResponse response = executor.startExecution(false);
		assertTrue(response.isSuccess());
		// Success only says that the process ran; the nonzero exit status 3 comes back through
		// getResult.
		assertEquals(3, response.getResult());
		assertEquals("out", executor.getOutputString().trim());
		assertEquals("err", executor.getErrorString().trim());
	}

	@Test
	void backgroundCommandReturnsAtOnceAndCanBeStopped() {
		long start = System.currentTimeMillis();
		ProcessExecutor executor = new ProcessExecutor("bg", "sleep 30");
		assertTrue(executor.startExecution(true).isSuccess());
		// The 10-second bound is far below sleep 30, so startExecution(true) must return without
		// waiting for the command to finish.
		assertTrue(System.currentTimeMillis() - start < 10000);
		executor.stopExecutionForcefully();
		assertFalse(executor.isAlive());
		assertFalse(executor.isLive());
	}

	@Test
	void commandThatCannotStartAnswersFailure() {
		// The preemptive timeout makes a hang on the null command fail the test instead of
		// blocking the run.
		LibraryImporterResponse response = assertTimeoutPreemptively(Duration.ofSeconds(10),
				() -> new ProcessExecutor("none", null).startExecution(false));
		assertFalse(response.isSuccess());
		assertTrue(response.getMessage().contains("Unable to start child process"));
	}
}
