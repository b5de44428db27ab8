/*
 * Checks how Histogram reads step series, shows and hides them by key or by stepping, and exports
 * SVG. Every stream read here must end in EOFException, which the read helper enforces.
 */
package cbsw.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;

import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.XYSeries;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HistogramTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static Histogram read(String text) throws Exception {
	Histogram hist = new Histogram("");
	try {
	    hist.readStream(new BufferedReader(new StringReader(text)));
	    fail("readStream must end with EOFException");
	} catch (Histogram.EOFException e) {}
	return hist;
    }

    /**
     * Compares the renderer's visibility flags for the first visible.length series, in dataset
     * order.
     */
    static void assertVisible(Histogram hist, boolean... visible) {
	XYItemRenderer renderer = hist.getChart().getXYPlot().getRenderer();
	for (int i = 0; i < visible.length; i++) assertEquals("series " + i, visible[i], renderer.isSeriesVisible(i));
    }

    @Test
    public void readStreamSplitsAtEmptyLinesAndSkipsShortLines() throws Exception {
	// "short" has one field and is skipped, and ",extra" is ignored, so a holds (1,2) and (3,4).
	// b's (5,6) is added when the stream ends without a blank line.
	Histogram hist = read("a\n1,2\nshort\n3,4,extra\n\nb\n5,6");
	assertArrayEquals(new Comparable[] {"a", "b"}, hist.keys());
	XYSeries a = hist.dataset.getSeries(0);
	assertEquals(2, a.getItemCount());
	assertEquals(3.0, a.getX(1).doubleValue(), 0.0);
	assertEquals(4.0, a.getY(1).doubleValue(), 0.0);
	assertEquals(6.0, hist.dataset.getSeries(1).getY(0).doubleValue(), 0.0);
    }

    @Test
    public void readStreamEndAddsNoEmptySeries() throws Exception {
	assertEquals(0, read("").keys().length);
	// The trailing blank line already closes a, so the end of the stream has no open series left
	// to add.
	assertArrayEquals(new Comparable[] {"a"}, read("a\n1,2\n\n").keys());
    }

    @Test
    public void showHideAndStepThroughSeries() throws Exception {
	Histogram hist = read("a\n1,1\n\nb\n1,2\n\nc\n1,3");
	hist.hide();
	assertVisible(hist, false, false, false);
	hist.show("b");
	// An unknown key and a null key both leave visibility unchanged.
	hist.show("unknown");
	hist.hide(null);
	assertVisible(hist, false, true, false);
	hist.show();
	hist.hide("a");
	assertVisible(hist, false, true, true);
	// currentIndex starts at 0, so next goes to b. Two more calls give 2 and then wrap to 0, and
	// previous gives floorMod(-1, 3) = 2; each step shows that series alone.
	hist.next();
	assertVisible(hist, false, true, false);
	hist.next();
	hist.next();
	assertVisible(hist, true, false, false);
	hist.previous();
	assertVisible(hist, false, false, true);
    }

    @Test
    public void steppingWithNoDataDoesNothing() {
	Histogram hist = new Histogram("");
	hist.next();
	hist.previous();
	assertEquals(0, hist.currentIndex);
    }

    @Test
    public void saveAsSVGWritesTheChart() throws Exception {
	File svg = tmp.newFile("hist.svg");
	read("steps\n1,1\n2,3").saveAsSVG(svg);
	String text = Files.readString(svg.toPath());
	assertTrue(text.contains("<svg") && text.contains("width=\"500\""));
	assertTrue(text.contains(">steps<"));
    }
}
