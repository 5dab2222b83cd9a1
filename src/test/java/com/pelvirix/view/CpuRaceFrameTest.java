/*
 * Drives the CPU race window through its main method, then polls Swing state from the test thread
 * until an expected state appears or a five-minute limit runs out. Each test opens a frame, finds
 * buttons by their label among the content pane's direct children, clicks them and checks the
 * result label against a score pattern. Whether background work is still going is judged by
 * scanning all thread stacks for a method name.
 */
package com.pelvirix.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;

import javax.swing.JButton;

import org.junit.Test;

public class CpuRaceFrameTest {

	// One run takes about half a minute on 2 cores; overlapping runs take longer.
	private static final long TIMEOUT = 5 * 60 * 1000L;

	/**
	 * String.matches needs the whole text to fit, so "Total points:12.345" passes but "Total
	 * points:12.3" does not, since exactly three decimals are required.
	 */
	private static final String SCORE = "Total points:\\d+\\.\\d{3}";

	private static abstract class Condition {
		abstract boolean holds();
	}

	/**
	 * The deadline is fixed on entry, so each call gets its own full TIMEOUT; fail throws, which
	 * is what ends the loop on a timeout.
	 */
	private static void waitFor(String what, Condition condition) throws InterruptedException {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				fail("Timed out waiting for " + what);
			Thread.sleep(100);
		}
	}

	private static CpuRaceFrame openFrame() throws Exception {
		CpuRaceFrame.main(new String[0]);
		// main builds the frame with invokeLater; once this empty task has run, the frame is there.
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		Frame[] frames = Frame.getFrames();
		// The newest frame is taken as the last entry returned by getFrames.
		return (CpuRaceFrame) frames[frames.length - 1];
	}

	private static JButton button(CpuRaceFrame frame, String text) {
		// Only direct children of the content pane are searched, so a button inside a nested panel
		// would not be found.
		for (Component component : frame.getContentPane().getComponents())
			if (component instanceof JButton && text.equals(((JButton) component).getText()))
				return (JButton) component;
		fail("No button " + text);
		return null;
	}

	/**
	 * Waiting first for the disabled "Running..." state and only then for "Standart" again makes
	 * sure the run started and finished; checking just the second state could pass before the
	 * click took effect.
	 */
	private static void runStandart(final JButton standart) throws InterruptedException {
		standart.doClick();
		waitFor("Running...", new Condition() {
			boolean holds() {
				return !standart.isEnabled() && "Running...".equals(standart.getText());
			}
		});
		waitFor("Standart", new Condition() {
			boolean holds() {
				return standart.isEnabled() && "Standart".equals(standart.getText());
			}
		});
	}

	/**
	 * Matches by method name alone, in any frame of any live thread's stack, whatever the class.
	 */
	private static boolean busy(String method) {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement element : stack)
				if (method.equals(element.getMethodName()))
					return true;
		return false;
	}

	@Test
	public void mainOpensTheWindow() throws Exception {
		CpuRaceFrame frame = openFrame();
		assertTrue(frame.isShowing());
		button(frame, "Standart");
		button(frame, "Stress");
		assertFalse(frame.resultLabel.isVisible());
	}

	@Test
	public void standartRunsShowAScoreEachTime() throws Exception {
		final CpuRaceFrame frame = openFrame();
		final JButton standart = button(frame, "Standart");
		for (int run = 0; run < 3; run++) {
			runStandart(standart);
			assertTrue(frame.resultLabel.isVisible());
			assertTrue(frame.resultLabel.getText(), frame.resultLabel.getText().matches(SCORE));
		}
	}

	@Test
	public void stressStartsOverlappingRuns() throws Exception {
		final CpuRaceFrame frame = openFrame();
		JButton stress = button(frame, "Stress");
		stress.doClick();
		stress.doClick();
		// The Stress button stays enabled after two clicks, so both clicks can start runs.
		assertTrue(stress.isEnabled());
		waitFor("a score", new Condition() {
			boolean holds() {
				return frame.resultLabel.getText().matches(SCORE);
			}
		});
		waitFor("both runs to end", new Condition() {
			boolean holds() {
				return !busy("createTestThreads");
			}
		});
		// A later run still waits for all eight of its own workers.
		runStandart(button(frame, "Standart"));
		// Once the Standart run has finished, no thread should still be inside runTest.
		assertFalse(busy("runTest"));
	}
}
