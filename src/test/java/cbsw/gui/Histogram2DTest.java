/*
 * Checks Histogram2D by feeding comma-separated text through readStream and then inspecting the
 * XYZ dataset, the key list, the paint scale, the subtitles and the saved images. Each test builds
 * its own chart, and read returns the histogram so that several streams can be loaded into one.
 */
package cbsw.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.jfree.chart.renderer.LookupPaintScale;
import org.jfree.chart.renderer.PaintScale;
import org.jfree.chart.title.PaintScaleLegend;
import org.jfree.data.xy.DefaultXYZDataset;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Histogram2DTest {

    /**
     * The colour the default paint scale gives the 1.45 marker value, checked on the scale and in
     * the saved PNG and SVG.
     */
    static final Color LAST_INFERNO = new Color(245, 255, 163);

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static Histogram2D read(Histogram2D hist, String text) throws Exception {
	hist.readStream(new BufferedReader(new StringReader(text)));
	return hist;
    }

    @Test
    public void readStreamTakesLogRatioWithMarkersAndSkipsShortLines() throws Exception {
	// For plain rows the expected z is log10 of the fourth field over the third: 2/200 gives -2.0
	// and 100/10 gives 1.0. Rows with 65535 in the fourth field or 0 in the third expect 1.45, and
	// 0 in the fourth expects -10.0. The three-field row is skipped and the extra field ignored,
	// leaving five items.
	DefaultXYZDataset data = read(new Histogram2D(""),
		"cells\n1,2,200,2\n3,4,100,65535\n5,6,0,7\n7,8,100,0\n9,10,11\n9,10,10,100,extra").getDataset();
	assertEquals(5, data.getItemCount(0));
	assertEquals(1.0, data.getXValue(0, 0), 0.0);
	assertEquals(2.0, data.getYValue(0, 0), 0.0);
	double[] z = {-2.0, 1.45, 1.45, -10.0, 1.0};
	for (int i = 0; i < z.length; i++) assertEquals("item " + i, z[i], data.getZValue(0, i), 1e-9);
    }

    @Test
    public void readStreamNeedsACaptionAndReplacesASeriesOfTheSameCaption() throws Exception {
	Histogram2D hist = new Histogram2D("");
	try {
	    // An empty stream has no caption line, so readStream throws instead of returning.
	    read(hist, "");
	    fail("a stream with no caption must throw EOFException");
	} catch (Histogram2D.EOFException e) {}
	read(hist, "cells\n1,1,10,1");
	// The same caption read twice: the second read's two items replace the first read's one, and
	// no second key is added.
	read(hist, "cells\n2,2,10,1\n3,3,10,1");
	assertArrayEquals(new Comparable[] {"cells"}, hist.keys());
	assertEquals(2, hist.getDataset().getItemCount(0));
    }

    @Test
    public void defaultScalePaintsMarkers() {
	PaintScale scale = new Histogram2D("").renderer.getPaintScale();
	assertEquals(LAST_INFERNO, scale.getPaint(1.45));
	assertEquals(Color.black, scale.getPaint(-10.0));
    }

    @Test
    public void clearRemovesEverySeries() throws Exception {
	Histogram2D hist = read(read(new Histogram2D(""), "a\n1,1,10,1"), "b\n1,1,10,1");
	hist.clear();
	assertEquals(0, hist.keys().length);
    }

    @Test
    public void setPaintScaleSetsRendererScaleAndAddsLegend() {
	Histogram2D hist = new Histogram2D("");
	int subtitles = hist.chart.getSubtitleCount();
	hist.setPaintScale(-1.0, 1.0, 0.9);
	LookupPaintScale scale = (LookupPaintScale)hist.renderer.getPaintScale();
	assertEquals(-1.0, scale.getLowerBound(), 0.0);
	assertEquals(1.0, scale.getUpperBound(), 0.0);
	assertEquals(subtitles + 1, hist.chart.getSubtitleCount());
	assertTrue(hist.chart.getSubtitle(subtitles) instanceof PaintScaleLegend);
    }

    @Test
    public void saveAsPNGAndSVGDrawTheCells() throws Exception {
	// The first cell has 0 in its third field, so it takes the 1.45 marker value. It is expected
	// in LAST_INFERNO at pixel (150, 250) of the 500-wide PNG and as an SVG fill.
	Histogram2D hist = read(new Histogram2D(""), "cells\n0,0,0,1\n1,0,200,2");
	File png = tmp.newFile("cells.png");
	File svg = tmp.newFile("cells.svg");
	hist.saveAsPNG(png);
	hist.saveAsSVG(svg);
	BufferedImage image = ImageIO.read(png);
	assertEquals(500, image.getWidth());
	assertEquals(LAST_INFERNO, new Color(image.getRGB(150, 250)));
	assertTrue(Files.readString(svg.toPath()).contains("fill: rgb(245,255,163)"));
    }
}
