/*
 * A Swing window that times a CPU load. Each button hands work to a thread pool, which runs eight
 * copies of a square-root summing loop in parallel, waits for all eight, and turns the elapsed
 * milliseconds into a points score shown in a label. The Standart button also hides the label and
 * disables itself while running, posting every component change to the event thread. The Stress
 * button runs the same test without touching the button.
 */
package com.pelvirix.view;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class CpuRaceFrame extends JFrame {

	private JPanel contentPane;
	/**
	 * A cached pool creates threads as needed, so the coordinating task and its eight workers run
	 * together instead of queueing.
	 */
	private ExecutorService executorService = Executors.newCachedThreadPool();
	JButton standart;
	JButton stress;
	JLabel resultLabel;
	private double result;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					CpuRaceFrame frame = new CpuRaceFrame();
					frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Sums the square roots of 0 through limit minus one; limit 3 gives 0 + 1 + 1.414 = 2.414.
	 * Every worker writes the shared result field.
	 */
	public void runTest(long limit) {
		double sum = 0;
		for (long i = 0; i < limit; i = i + 1) {
			BigDecimal d = new BigDecimal(Long.valueOf(i).longValue());
			// The loop serves as CPU load; its result is kept so that the JIT can't remove it.
			sum += Math.sqrt(d.doubleValue());
		}
		result = sum;
	}

	/**
	 * Create the frame.
	 */
	public CpuRaceFrame() {
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 450, 300);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		// With no layout manager, each component is placed by the pixel coordinates given to
		// setBounds.
		contentPane.setLayout(null);

		standart = new JButton("Standart");
		standart.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Integer.MAX_VALUE widened to long, so each worker makes about 2.1 billion
				// iterations.
				long stressLimit = Integer.MAX_VALUE;

				executorService.submit(new Runnable() {
					@Override
					public void run() {

						// Swing components are changed on the event thread only.
						EventQueue.invokeLater(new Runnable() {
							public void run() {
								resultLabel.setVisible(false);
								standart.setText("Running...");
								standart.setEnabled(false);
							}
						});

						// Blocks this pool thread until all workers finish. The score update is
						// queued before the restore below, so the event thread runs them in that
						// order.
						createTestThreads(stressLimit);
						EventQueue.invokeLater(new Runnable() {
							public void run() {
								standart.setText("Standart");
								standart.setEnabled(true);
							}
						});

					}
				});
			}
		});
		standart.setBounds(168, 25, 91, 23);
		contentPane.add(standart);

		JButton btnStress = new JButton("Stress");
		btnStress.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				long stressLimit = Integer.MAX_VALUE;
				executorService.submit(new Runnable() {

					@Override
					public void run() {
						createTestThreads(stressLimit);
					}
				});

			}
		});

		btnStress.setBounds(168, 102, 91, 23);
		contentPane.add(btnStress);

		resultLabel = new JLabel("result");
		resultLabel.setBounds(168, 248, 189, 14);
		resultLabel.setVisible(false);
		contentPane.add(resultLabel);
	}

	private void createTestThreads(long stressLimit) {
		long start = System.currentTimeMillis();
		// Counts finished workers; it is atomic because eight threads increment it.
		AtomicInteger atomicInteger = new AtomicInteger(0);
		for (int i = 0; i < 8; i++) {
			executorService.execute(new Runnable() {

				@Override
				public void run() {
					runTest(stressLimit);
					atomicInteger.getAndIncrement();
				}
			});
		}
		// Busy-wait until all worker threads have finished.
		while (true) {
			int finishedThreads = atomicInteger.get();
			if (finishedThreads >= 8)
				break;
		}
		long end = System.currentTimeMillis();
		long differ = (end - start);
		BigDecimal bd = new BigDecimal(Long.valueOf(differ).longValue());
		// Points are 1,000,000,000 divided by the elapsed milliseconds, rounded half-up to three
		// decimals; 8000 ms gives 125000.000.
		BigDecimal points = new BigDecimal(1000000000L).divide(bd, 3, BigDecimal.ROUND_HALF_UP);

		EventQueue.invokeLater(new Runnable() {
			public void run() {
				resultLabel.setVisible(true);
				resultLabel.setText("Total points:" + points.toPlainString());
			}
		});
	}
}
