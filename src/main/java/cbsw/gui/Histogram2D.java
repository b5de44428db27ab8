/*
 * Draws a heat map of (x, y, z) points with JFreeChart block rendering and saves it as PNG or SVG.
 * readStream turns one text block of comma-separated lines into one series of the
 * DefaultXYZDataset behind the plot. The renderer colours each block with an Inferno lookup scale.
 * All instances share one chart theme and one default paint scale, both built once in the static
 * initialiser before any constructor applies them.
 */
package cbsw.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardChartTheme;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.LookupPaintScale;
import org.jfree.chart.renderer.xy.XYBlockRenderer;
import org.jfree.chart.title.PaintScaleLegend;
import org.jfree.data.general.AbstractSeriesDataset;
import org.jfree.data.xy.DefaultXYZDataset;
import org.jfree.graphics2d.svg.SVGGraphics2D;
import org.jfree.graphics2d.svg.SVGUtils;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;

public class Histogram2D {

	
    /**
     * Both save methods draw this chart, so changes to the plot show up in exports.
     */
    public JFreeChart chart;
    public XYPlot plot;
    /**
     * Each instance has its own renderer, and the constructor gives it the shared default scale;
     * setPaintScale later swaps that scale on this renderer only.
     */
    public XYBlockRenderer renderer = new XYBlockRenderer();
    static StandardChartTheme theme = new StandardChartTheme("CBSW");
    public int currentIndex;

    /**
     * The default scale runs from -5.5 to 1.5, with the ramp ending at 1.4; z values outside that
     * range are painted black.
     */
    static LookupPaintScale paintScale;
    
    static {
    	theme.setChartBackgroundPaint  (Color.white);
    	theme.setPlotBackgroundPaint   (Color.white);
    	theme.setDomainGridlinePaint   (Color.black);
    	theme.setRangeGridlinePaint    (Color.black);
    	theme.setAxisOffset (new RectangleInsets(5,5,5,5));
    	theme.setSmallFont (new Font("SansSerif",Font.PLAIN, 14));
    	theme.setLargeFont (new Font("SansSerif",Font.PLAIN, 20));
    	theme.setExtraLargeFont(new Font("SansSerif",Font.PLAIN, 24));
    	
    	// With these bounds the step is (1.4 - -5.5) / 32 = 0.215625, so the 32 colours start at
    	// -5.5, -5.284375, and so on.
    	paintScale = createInfernoPaintScale(-5.5, 1.5, 1.4);
    }

    
    /**
     * The plot starts with an empty dataset and gets series only from readStream; both axes
     * auto-range so whatever is loaded fits.
     */
    public Histogram2D(String title) {
	renderer.setPaintScale(paintScale);
	plot = new XYPlot(new DefaultXYZDataset(), new NumberAxis(), new NumberAxis(), renderer);
	plot.setOrientation(PlotOrientation.VERTICAL);
	chart = new JFreeChart(plot);
	theme.apply(chart);
	
	plot.setDomainCrosshairVisible(true);
	plot.setRangeCrosshairVisible(true);
	plot.getRangeAxis().setAutoRange(true);
	plot.getDomainAxis().setAutoRange(true);
    }
    
    /**
     * Builds a new scale and gives the same object to the renderer and to a right-hand legend, so
     * the legend matches the blocks; each call adds one more legend subtitle to the chart.
     */
    public void setPaintScale(double min, double max, double scale) {
    	LookupPaintScale paintScale = createInfernoPaintScale(min, max, scale);
	XYBlockRenderer renderer = (XYBlockRenderer)plot.getRenderer();
	renderer.setPaintScale(paintScale);
	PaintScaleLegend psl = new PaintScaleLegend(paintScale, new NumberAxis());
	psl.setPosition(RectangleEdge.RIGHT);
	psl.setAxisLocation( AxisLocation.TOP_OR_RIGHT);
	psl.setMargin(50.0,20.0, 80.0, 0.0);
	chart.addSubtitle(psl);
    }
    
    public JFreeChart getChart() {
	return chart;
    }
    
    public DefaultXYZDataset getDataset() {
	return (DefaultXYZDataset)plot.getDataset();
    }

    /**
     * Returns the series keys in index order, read from the live dataset.
     */
    public Comparable[] keys() {
	AbstractSeriesDataset dataset = (AbstractSeriesDataset)plot.getDataset();
	int n = dataset.getSeriesCount();
	Comparable[] keys = new Comparable[n];
	for (int i = 0; i < n; i++) {
	    keys[i] = dataset.getSeriesKey(i);
	}
	return keys;
    }
    
    
    
    
    
    /**
     * The keys are gathered into an array first, because removing series while walking indices
     * would shift later series down.
     */
    public void clear() {
	for (Comparable key : keys()) getDataset().removeSeries(key);
    }
    
    
    /**
     * The filter matches only the path suffix, case-sensitively; returns null when the dialog is
     * cancelled, and the chosen file is returned as is, with no extension added.
     */
    public File chooseFile(final String extension, final String name) {
        File file = null;
        JFileChooser fc = new JFileChooser();
        fc.setFileFilter(new FileFilter() {
                public boolean accept(File f) {
                    return f.getPath().endsWith(extension);
                }
                public String getDescription(){
                    return name;
                }
            });

        int returnVal = fc.showOpenDialog(null);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            file = fc.getSelectedFile();
        }
        return file;
    }
    
    public void saveAsPNG() {
        File file = chooseFile(".png", "PNG image");
        if (file != null) saveAsPNG(file);
    }
    
    /**
     * Fixed 500×500 pixels; a write failure is only printed to stderr.
     */
    public void saveAsPNG(File file) {
        try {
            ChartUtilities.saveChartAsPNG(file, chart, 500, 500);
        } catch (IOException e) {
            System.err.println("Warning: "+e.getMessage());
        }
    }

    public void saveAsSVG() {
        File file = chooseFile(".svg", "SVG image");
        if (file != null) saveAsSVG(file);
    }

    /**
     * Draws the chart onto a 500×500 SVG canvas, adds a rectangle outline starting 2 units in, and
     * writes the markup uncompressed (the false flag).
     */
    public void saveAsSVG(File file) {
        SVGGraphics2D g2 = new SVGGraphics2D(500, 500);

        chart.draw(g2, new Rectangle2D.Double(0, 0, 500, 500));
	g2.draw(new Rectangle2D.Double(2.0,2.0,500-2,500-2));
        String svgElement = g2.getSVGElement();
        try {
            SVGUtils.writeToSVG(file, svgElement, false);
        } catch (IOException e) {
            System.err.println("Warning: "+e.getMessage());
        }
    }

    
    /**
     * An inner, non-static class, thrown by readStream when the stream ends before a caption line.
     */
    @SuppressWarnings("serial")
	public class EOFException extends Exception {}
    
    /**
     * The first line becomes the series key, and adding a key that already exists replaces that
     * series in DefaultXYZDataset. Each later line needs at least four comma-separated fields and
     * any extra fields are ignored. A non-numeric field throws an unchecked NumberFormatException,
     * and no series is then added.
     */
    public void readStream(BufferedReader inStream) throws IOException, EOFException  {
	DefaultXYZDataset dataset = getDataset();

	ArrayList<String[]> lines = new ArrayList<String[]>();
	
	try {
	    String caption = inStream.readLine();
	    if (caption == null) throw new EOFException();
	    
	    String dataline;
	    while (null != (dataline = inStream.readLine())) {
		String[] numbers = dataline.split(",");
		if (numbers.length < 4) continue;
		lines.add(numbers);
	    }
	    
	    // The array is sized only after all lines are read, because the count is not known
	    // earlier. Rows 0, 1 and 2 hold x, y and z, the layout addSeries expects.
	    double[][] series = new double[3][lines.size()];
	    
	    int i = 0;
	    
	    // z is log10(fourth / third field); fixed marker values stand in where the ratio is undefined
	    for (String[] numbers: lines) {
		series[0][i] = Double.valueOf(numbers[0]);
		series[1][i] = Double.valueOf(numbers[1]);
		// Fields 3 and 4 must parse as integers. For "1,2,10,100", z = log10(100/10) = 1. A fourth
		// field of 65535 or a third field of 0 gives 1.45, which the default scale paints with its
		// last colour. A fourth field of 0 gives -10, which is below -5.5 and so is painted black.
		// The zero-denominator test comes first, so no division by zero is reached.
		if (Integer.valueOf(numbers[3])==0xffff || Integer.valueOf(numbers[2])==0) {
		    series[2][i] = 1.45;
		} else if (Integer.valueOf(numbers[3])==0) {
		    series[2][i] = -10.0;
		} else {
		    series[2][i] = Math.log10(Double.valueOf(numbers[3])/Double.valueOf(numbers[2]));
		}
		i++;
	    }

	    dataset.addSeries(caption, series);
	} catch (IOException e) {
	    throw e;
	}
    }	

    /**
     * Creates a paint scale using the Inferno color scheme.
     *
     * @param lowerBound the lower bound of the paint scale, where the colour
     *         ramp starts (values outside the bounds are painted black).
     * @param upperBound the upper bound of the paint scale.
     * @param scale the value at which the last colour of the ramp is set.
     *
     * @return The paint scale.
     */
    static LookupPaintScale createInfernoPaintScale(double lowerBound,
            double upperBound, double scale) {
        Color infernoColors[] = new Color[] {
            new Color(1, 0, 4),
            new Color(6, 3, 19),
            new Color(16, 7, 37),
            new Color(28, 9, 57),
            new Color(42, 8, 77),
            new Color(56, 4, 93),
            new Color(70, 2, 103),
            new Color(83, 4, 108),
            new Color(95, 10, 110),
            new Color(107, 16, 111),
            new Color(119, 22, 110),
            new Color(131, 28, 108),
            new Color(143, 33, 105),
            new Color(155, 38, 101),
            new Color(167, 44, 96),
            new Color(179, 50, 89),
            new Color(190, 57, 81),
            new Color(201, 65, 73),
            new Color(211, 74, 64),
            new Color(220, 85, 54),
            new Color(228, 97, 44),
            new Color(234, 110, 34),
            new Color(239, 123, 22),
            new Color(242, 138, 10),
            new Color(244, 153, 1),
            new Color(245, 169, 6),
            new Color(243, 185, 23),
            new Color(241, 201, 44),
            new Color(237, 217, 68),
            new Color(233, 233, 97),
            new Color(234, 246, 131),
            new Color(245, 255, 163)
        };

        // Black is the paint for values below lowerBound or above upperBound.
        LookupPaintScale infernoScale = new LookupPaintScale(lowerBound, upperBound, Color.black);
        double v = lowerBound;
        // Dividing by the colour count makes the last colour land one step below scale, at
        // 1.184375 with the defaults. The extra entry after the loop pins that colour at exactly
        // scale.
        double step = (scale-lowerBound)/infernoColors.length;
        for (Color color : infernoColors) {
            infernoScale.add(v, color);
            v += step;
        }
        infernoScale.add(scale, infernoColors[infernoColors.length - 1]);
        return infernoScale;
    }

}
