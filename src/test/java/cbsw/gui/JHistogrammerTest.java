/*
 * Drives JHistogrammer windows end to end. A source is chosen in dataSourceCombo, the load runs on
 * the window's DataThread dth, and each test joins that thread before checking keysCombo, the
 * chart dataset or captured console output. Sources are file URLs or a loopback server on port
 * 7999, and one test passes a data directory through prefs from one window to the next.
 */
package cbsw.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuBar;

import org.jfree.data.xy.XYDataset;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Loads data through the window's own data source combo and DataThread.
 */
public class JHistogrammerTest {

    /**
     * Two captioned series separated by a blank line; the second has no closing blank line, so it
     * is added at the end of the stream.
     */
    static final String TWO_SERIES = "first\n1,10\n2,20\n\nsecond\n1,5\n";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Selecting the URL starts the load. The join waits at most ten seconds, and the assertions
     * then run on whatever has loaded.
     */
    JHistogrammer select(String url) throws InterruptedException {
	JHistogrammer jh = new JHistogrammer(new JMenuBar());
	jh.dataSourceCombo.setSelectedItem(url);
	jh.dth.join(10000);
	return jh;
    }

    void assertTwoSeriesLoaded(JHistogrammer jh) {
	assertEquals(2, jh.keysCombo.getItemCount());
	assertEquals("first", jh.keysCombo.getItemAt(0));
	assertEquals("second", jh.keysCombo.getItemAt(1));
	XYDataset data = jh.hist.getChart().getXYPlot().getDataset();
	// Series 0 item 1 is first's (2,20), and series 1 item 0 is second's (1,5).
	assertEquals(20.0, data.getYValue(0, 1), 0.0);
	assertEquals(5.0, data.getYValue(1, 0), 0.0);
    }

    @Test
    public void fileUrlFillsKeysAndChart() throws Exception {
	File dat = tmp.newFile("two.dat");
	Files.writeString(dat.toPath(), TWO_SERIES);
	assertTwoSeriesLoaded(select(dat.toURI().toString()));
    }

    @Test
    public void port7999IsReadAsSocketStream() throws Exception {
	try (ServerSocket server = new ServerSocket(7999, 1, InetAddress.getLoopbackAddress())) {
	    Thread serve = new Thread(() -> {
		    // Writes the data and then closes the connection, which ends the stream the window
		    // reads.
		    try (Socket s = server.accept(); OutputStream out = s.getOutputStream()) {
			out.write(TWO_SERIES.getBytes());
		    } catch (Exception e) {}
		});
	    serve.start();
	    assertTwoSeriesLoaded(select("http://localhost:7999/"));
	}
    }

    @Test
    public void laterLoadLeavesEarlierSocketToItsOwnLoad() throws Exception {
	File dat = tmp.newFile("later.dat");
	Files.writeString(dat.toPath(), TWO_SERIES);
	try (ServerSocket server = new ServerSocket(7999, 1, InetAddress.getLoopbackAddress())) {
	    JHistogrammer jh = new JHistogrammer(new JMenuBar());
	    jh.dataSourceCombo.setSelectedItem("http://localhost:7999/");
	    JHistogrammer.DataThread earlier = jh.dth;
	    try (Socket s = server.accept()) {
		// Pauses so the earlier load is under way on the accepted connection before the file
		// source is chosen.
		Thread.sleep(300);
		jh.dataSourceCombo.setSelectedItem(dat.toURI().toString());
		jh.dth.join(10000);
		s.setSoTimeout(500);
		try {
		    // A timeout shows the socket is still open; a closed socket would return -1 and reach
		    // fail.
		    s.getInputStream().read();
		    fail("the later load closed the earlier load's socket");
		} catch (SocketTimeoutException e) {}
		// Once the server ends its stream, the earlier load closes its own socket.
		s.shutdownOutput();
		earlier.join(10000);
		assertEquals(-1, s.getInputStream().read());
	    }
	}
    }

    @Test
    public void missingFileWarnsAndLoadsNothing() throws Exception {
	PrintStream err = System.err;
	ByteArrayOutputStream captured = new ByteArrayOutputStream();
	// Captures System.err to look for the warning, and the finally block restores it even if the
	// load throws.
	System.setErr(new PrintStream(captured, true));
	JHistogrammer jh;
	try {
	    jh = select(new File(tmp.getRoot(), "none.dat").toURI().toString());
	} finally {
	    System.setErr(err);
	}
	assertTrue(captured.toString().contains("Warning: "));
	assertEquals(0, jh.keysCombo.getItemCount());
	assertEquals(0, jh.hist.keys().length);
    }

    @Test
    public void enterOnTypedUrlLoadsOnce() throws Exception {
	File dat = tmp.newFile("typed.dat");
	Files.writeString(dat.toPath(), TWO_SERIES);
	JHistogrammer jh = new JHistogrammer(new JMenuBar());
	PrintStream out = System.out;
	ByteArrayOutputStream captured = new ByteArrayOutputStream();
	System.setOut(new PrintStream(captured, true));
	try {
	    // Typing into the editor and firing its action mimics pressing Enter; exactly one "Setting
	    // source" line must appear on System.out.
	    jh.dataSourceCombo.getEditor().setItem(dat.toURI().toString());
	    jh.dataSourceCombo.actionPerformed(new ActionEvent(jh.dataSourceCombo.getEditor(), ActionEvent.ACTION_PERFORMED, ""));
	    jh.dth.join(10000);
	} finally {
	    System.setOut(out);
	}
	// The -1 limit keeps trailing empty strings, so the piece count minus one counts every
	// occurrence, including one at the very end.
	assertEquals(1, captured.toString().split("Setting source", -1).length - 1);
	assertTwoSeriesLoaded(jh);
    }

    @Test
    public void comboListsDatFilesOfSavedDirectory() throws Exception {
	File a = tmp.newFile("a.dat");
	tmp.newFile("b.txt");
	JHistogrammer first = new JHistogrammer(new JMenuBar());
	// The first window only stores the directory, and the second reads it when it is constructed.
	// The finally block removes the key so later windows don't see it.
	first.prefs.put("JHistogrammer.dataSourceDirectory", tmp.getRoot().getPath());
	try {
	    JHistogrammer jh = new JHistogrammer(new JMenuBar());
	    List<String> items = new ArrayList<String>();
	    for (int i = 0; i < jh.dataSourceCombo.getItemCount(); i++) items.add(jh.dataSourceCombo.getItemAt(i));
	    assertTrue(items.contains(a.toURI().toString()));
	    assertTrue(items.stream().noneMatch(item -> item.endsWith("b.txt")));
	} finally {
	    first.prefs.remove("JHistogrammer.dataSourceDirectory");
	}
    }
}
