/*
 * Shows the desktop debug console as a Swing window with a read-only output area and a command
 * field whose lines go to the script executor. All state lives in static fields, so every instance
 * shares one window, one output cache and one input history. Output sent before init() builds the
 * window is kept in the cache and copied in when the window appears. dispose() drops all of it,
 * and output after that starts a new cache.
 */
package eu.valvavia.officemanagement101.desktop.debug;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Array;

import eu.valvavia.officemanagement101.debug.DebugConsole;
import eu.valvavia.officemanagement101.file.FileManager;
import eu.valvavia.officemanagement101.scripting.ScriptExecutor;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Class used to generate the debug console.
 *
 */
public class DesktopDebugConsole extends DebugConsole {

	private static JFrame consoleJFrame = null;
	private static JTextArea outputArea = null;
	private static JTextField inputField = null;
	private static Array<String> consoleOutputCache = null;
	private static Array<String> inputHistory = null;
	/**
	 * Position in inputHistory that the arrow keys show. A value equal to inputHistory.size means
	 * past the newest entry, where the field shows empty text.
	 */
	private static int selectedInputHistoryIndex = 0;

	/**
	 * Constructs an empty debug console
	 */
	public DesktopDebugConsole() {
		// Creating any instance resets the shared static state, discarding output cached by an
		// earlier instance.
		consoleOutputCache = null;
		inputHistory = null;
		consoleJFrame = null;
		outputArea = null;
		inputField = null;
		selectedInputHistoryIndex = 0;
	}

	/**
	 * Initializes the debug console
	 */
	@Override
	public void init() {
		// On other application types no window is built, so output stays in the cache.
		if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
			// Builds the window only once; a later call while the window exists does nothing.
			if (consoleJFrame == null) {

				// Keep output cached before the window existed so it can be flushed below
				if (consoleOutputCache == null) {
					consoleOutputCache = new Array<String>(String.class);
				}
				inputHistory = new Array<String>(String.class);

				ImageIcon icon = new ImageIcon(FileManager.getFileHandle("data/om101_launcher16.png").readBytes());

				consoleJFrame = new JFrame();
				// Closing the window only hides it, so show() can reveal it again with its text
				// intact.
				consoleJFrame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
				consoleJFrame.setSize(640, 480);
				consoleJFrame.setLocationRelativeTo(null);
				consoleJFrame.setTitle("Debug console");
				consoleJFrame.setIconImage(icon.getImage());
				outputArea = new JTextArea();
				outputArea.setEditable(false);
				JScrollPane scroll = new JScrollPane(outputArea, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
						JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
				consoleJFrame.getContentPane().add(scroll, BorderLayout.CENTER);
				if (consoleOutputCache != null) {
					for (String textRow : consoleOutputCache) {
						// Each cached line is appended after a newline, so the text area starts
						// with an empty first line, just as with direct output.
						outputArea.setText(outputArea.getText() + "\n" + textRow);
					}
					consoleOutputCache.clear();
				}
				inputField = new JTextField();
				consoleJFrame.getContentPane().add(inputField, BorderLayout.SOUTH);
				inputField.addActionListener(new AbstractAction() {
					private static final long serialVersionUID = 2784616995256562105L;

					@Override
					public void actionPerformed(ActionEvent e) {
						// Echoes the command before running it. output adds its own space, so the
						// text follows "> " plus one more space.
						output("> ", inputField.getText());
						ScriptExecutor.execute(inputField.getText());
						if (inputHistory != null) {
							// Blank commands and repeats of the newest entry are not stored. After
							// any non-blank command the index moves past the end, e.g. history [a,
							// b] gives index 2.
							if (!inputField.getText().trim().isEmpty()) {
								if (inputHistory.size > 0) {
									if (!inputHistory.peek().equals(inputField.getText())) {
										inputHistory.add(inputField.getText());
									}
								} else {
									inputHistory.add(inputField.getText());
								}
								selectedInputHistoryIndex = inputHistory.size;
							}
						}
						inputField.setText("");
					}

				});
				inputField.addKeyListener(new KeyListener() {

					@Override
					public void keyTyped(KeyEvent e) {
					}

					@Override
					public void keyReleased(KeyEvent e) {
					}

					@Override
					public void keyPressed(KeyEvent e) {
						int code = e.getKeyCode();
						switch (code) {
						// Down moves toward newer entries and stops at size, where the field is
						// emptied. Example with history [a, b] and index 2: Up shows b (1), Up
						// shows a (0), Up again stays on a, Down shows b, Down empties the field.
						case java.awt.event.KeyEvent.VK_DOWN:
							if (inputHistory != null) {
								if (selectedInputHistoryIndex < inputHistory.size) {
									selectedInputHistoryIndex++;
								}
								if (selectedInputHistoryIndex < inputHistory.size) {
									inputField.setText(inputHistory.get(selectedInputHistoryIndex));
								} else {

									inputField.setText("");
								}
							}
							break;
						case java.awt.event.KeyEvent.VK_UP:
							if (inputHistory != null) {
								if (selectedInputHistoryIndex > 0) {
									selectedInputHistoryIndex--;
								}
								// With an empty history the index stays 0 and this check shows
								// nothing.
								if (selectedInputHistoryIndex < inputHistory.size) {
									inputField.setText(inputHistory.get(selectedInputHistoryIndex));
								}
							}
							break;
						}

					}
				});
			}
		}
	}

	/**
	 * Outputs a message into the console
	 * 
	 * @param prefix Prefix to be printed before the message
	 * @param message Output message
	 */
	@Override
	public void output(String prefix, String message) {
		// Without a window the line is cached as prefix, space, message, and init later flushes
		// it.
		if (outputArea == null) {
			if (consoleOutputCache == null) {
				consoleOutputCache = new Array<String>(String.class);
			}
			consoleOutputCache.add(prefix + " " + message);
		} else {
			outputArea.setText(outputArea.getText() + "\n" + prefix + " " + message);
		}
	}

	/**
	 * Clears the output of the console
	 */
	@Override
	public void clear() {
		// Before the window exists, only the cache is emptied.
		if (outputArea == null) {
			if (consoleOutputCache != null) {
				consoleOutputCache.clear();
			}
		} else {
			outputArea.setText("");
		}
	}

	/**
	 * Shows the console
	 */
	@Override
	public void show() {
		if (consoleJFrame == null) {
			init();
		}
		// init builds no frame on non-desktop application types, hence the second check.
		if (consoleJFrame != null) {
			consoleJFrame.setVisible(true);
			if (inputField != null) {
				inputField.requestFocus();
			}
		}
	}

	/**
	 * Disposes the console and closes the window
	 */
	@Override
	public void dispose() {
		if (consoleJFrame != null) {
			consoleJFrame.dispose();
		}
		// Because the cache is nulled too, output after dispose goes to a fresh cache until init
		// runs again.
		consoleJFrame = null;
		outputArea = null;
		inputField = null;
		consoleOutputCache = null;
		inputHistory = null;
	}

}
