package cbsw.gui;

import java.io.BufferedReader;
import java.io.IOException;

import org.jfree.chart.renderer.xy.XYStepRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Histogram2D's chart, plot, file choosers and SVG export, but with the series overlaid as steps
 * from an XYSeriesCollection. Series come from comma-separated text via readStream. Histogram2D's
 * getDataset and setPaintScale, which need its block plot, do not apply here.
 */
public class Histogram extends Histogram2D {

    XYSeriesCollection dataset = new XYSeriesCollection();

    public Histogram(String title) {
	super(title);
	plot.setDataset(dataset);
	plot.setRenderer(new XYStepRenderer());
    }

    public void clear() {
	dataset.removeAllSeries();
    }

    /**
     * A key that is not loaded, or null, does nothing.
     */
    public void show(String key) {
	setSeriesVisible(dataset.indexOf(key), true);
    }

    public void hide(String key) {
	setSeriesVisible(dataset.indexOf(key), false);
    }

    public void show() {
	for (int i = 0; i < dataset.getSeriesCount(); i++) setSeriesVisible(i, true);
    }

    public void hide() {
	for (int i = 0; i < dataset.getSeriesCount(); i++) setSeriesVisible(i, false);
    }

    void setSeriesVisible(int index, boolean visible) {
	if (index >= 0) plot.getRenderer().setSeriesVisible(index, visible);
    }

    /**
     * next and previous step currentIndex round the series, wrapping at either end, and show that
     * series alone. With no series loaded they do nothing.
     */
    public void next() {
	step(1);
    }

    public void previous() {
	step(-1);
    }

    void step(int by) {
	int n = dataset.getSeriesCount();
	if (n == 0) return;
	currentIndex = Math.floorMod(currentIndex + by, n);
	hide();
	setSeriesVisible(currentIndex, true);
    }

    /**
     * Expected text: a caption line used as the series key, then lines "x,y"; an empty line ends the
     * series and the line after it is the next caption. Lines with fewer than two fields are
     * skipped; extra fields are ignored. EOFException is thrown at the end of the stream, once the
     * last series is added.
     */
    public void readStream(BufferedReader inStream) throws IOException, EOFException {
	XYSeries series = null;
	String dataline;
	while (null != (dataline = inStream.readLine())) {
	    if (series == null) {
		series = new XYSeries(dataline);
	    } else if (dataline.isEmpty()) {
		dataset.addSeries(series);
		series = null;
	    } else {
		String[] numbers = dataline.split(",");
		if (numbers.length < 2) continue;
		series.add(Double.valueOf(numbers[0]), Double.valueOf(numbers[1]));
	    }
	}
	if (series != null) dataset.addSeries(series);
	throw new EOFException();
    }
}
