/*
 * Swing panel that loads histogram data from a chosen URL into a Histogram chart and lets the user
 * show, hide and step through its series. Choosing a data source in the combo, or through Browse,
 * calls updateDataURL. That clears the chart and starts a DataThread, which feeds the opened
 * stream to hist.readStream. When the read ends with Histogram.EOFException, the thread fills the
 * series-key combo from hist and shows all series. The last source path and browse directory are
 * kept in user Preferences across runs.
 */
package cbsw.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.jfree.chart.ChartPanel;

public class JHistogrammer extends JPanel {
    
    /**
     * Per-user node. The keys JHistogrammer.dataSourcePath and JHistogrammer.dataSourceDirectory
     * seed the combo at start-up.
     */
    Preferences prefs = Preferences.userNodeForPackage(JHistogrammer.class).node("JHistogrammer");

    /**
     * Replaced on each load; startThread does not stop an earlier thread.
     */
    DataThread dth;
    /**
     * Written by updateDataURL before the thread starts, and read in DataThread.run.
     */
    URL dataURL;
    String dataSourceString;
    
    JComboBox<String> dataSourceCombo;
    Histogram hist;
    Histogram2D hist2D;
    JComboBox<String> keysCombo;

    /**
     * Builds the Main menu, the chart, the source row and the series controls. Each GridBag row
     * ends with the component placed with gridwidth REMAINDER, and gridwidth is then set back to 1
     * for the next row.
     */
    public JHistogrammer(JMenuBar menuBar) {    
	JMenu mainMenu = new JMenu("Main");
	JMenuItem exitItem = new JMenuItem("Exit...");
	exitItem.addActionListener((ev)->{ System.exit(0); });
	mainMenu.add(exitItem);
	menuBar.add(mainMenu);


	
	JPanel mainPanel = new JPanel();
	mainPanel.setLayout(new GridBagLayout());
	GridBagConstraints c = new GridBagConstraints();
	c.insets = new Insets(2,2,2,2);



	hist = new Histogram("");

	ChartPanel chartPanel = new ChartPanel(hist.getChart());
	chartPanel.setPreferredSize(new Dimension(700, 300));
	// Mouse zooming is on, and the zoom rectangle is drawn as an outline rather than filled.
	chartPanel.setMouseZoomable(true, false);
	c.gridwidth = GridBagConstraints.REMAINDER;
	mainPanel.add(chartPanel, c);

	hist2D = new Histogram2D("");
	
	
	JLabel dataSourceLabel = new JLabel("Data source URL");
	c.fill = GridBagConstraints.NONE;
	c.anchor = GridBagConstraints.EAST;
	// Only the label cell gets extra space; the weights go back to 0 for the later cells.
	c.weightx = 1.0;
	c.weighty = 1.0;
	c.gridwidth = 1;
	mainPanel.add(dataSourceLabel, c);
	c.weightx = 0.0;
	c.weighty = 0.0;

	dataSourceCombo = new JComboBox<String>();
	dataSourceCombo.setEditable(true);
	// The first entry is the last saved path, or "file:hist.dat" on first run.
	dataSourceCombo.addItem(prefs.get("JHistogrammer.dataSourcePath", "file:hist.dat"));

	File currentDataSourceDirectory = new File(prefs.get("JHistogrammer.dataSourceDirectory", "file:."));
	
	// listFiles returns null when the path is not a readable directory, which the check below
	// handles.
	File[] directoryFiles = currentDataSourceDirectory.listFiles(new FileFilter() {
		@Override
		public boolean accept(File pathname) {
		    // File.toURI ends directory URIs with a slash, so subdirectories never match ".dat".
		    return (pathname.toURI().toString().endsWith(".dat"));
		}
	    });

	if (directoryFiles!=null) {
	    for (File df : directoryFiles) dataSourceCombo.addItem(df.toURI().toString());
	}

	dataSourceCombo.addItem("http://histograms.example/data/hist.dat");
	dataSourceCombo.addItem("file:/c:/Data/hist.dat");
	// Port 7999 here is the port DataThread reads through a raw socket.
	dataSourceCombo.addItem("http://localhost:7999/");

	// The listener is added after the items, so filling the combo does not start a load.
	// Enter in the editor fires comboBoxEdited after comboBoxChanged, so only the latter loads.
	dataSourceCombo.addActionListener((ev)->{
		if (!"comboBoxEdited".equals(ev.getActionCommand())) updateDataURL();
	    });
	
	dataSourceCombo.setToolTipText("URL of dataset");
	c.fill = GridBagConstraints.HORIZONTAL;
	c.anchor = GridBagConstraints.CENTER;
	mainPanel.add(dataSourceCombo, c);


	JButton browseButton = new JButton("Browse");
	browseButton.addActionListener((ev)-> {
		browse();
	    });

	// This button ends the source row.
	c.fill = GridBagConstraints.VERTICAL;
	c.anchor = GridBagConstraints.CENTER;
	c.gridwidth = GridBagConstraints.REMAINDER;
	mainPanel.add(browseButton, c);
	c.gridwidth = 1;

	
	
	JPanel addSeriesPanel = new JPanel();
	addSeriesPanel.setBorder(BorderFactory.createTitledBorder("Add/remove series"));
	
	keysCombo = new JComboBox<String>();
	keysCombo.setEditable(true);
	addSeriesPanel.add(keysCombo);
	
	JButton addSeriesButton = new JButton("Show");
	// The combo is editable, so the key may be typed text rather than a loaded key.
	addSeriesButton.addActionListener((ev) -> {
		hist.show((String)keysCombo.getSelectedItem());
	    });
	addSeriesPanel.add(addSeriesButton);

	JButton hideSeriesButton = new JButton("Hide");
	hideSeriesButton.addActionListener((ev) -> {
		hist.hide((String)keysCombo.getSelectedItem());
	    });
	addSeriesPanel.add(hideSeriesButton);

	JButton showAllButton = new JButton("Show all");
	showAllButton.addActionListener((ev) -> {
		hist.show();
	    });
	addSeriesPanel.add(showAllButton);
	
	JButton hideAllButton = new JButton("Hide all");
	hideAllButton.addActionListener((ev) -> {
		hist.hide();
	    });
	addSeriesPanel.add(hideAllButton);
	
	JButton nextButton = new JButton("Next");
	nextButton.addActionListener((ev) -> {
		hist.next();
	    });
	addSeriesPanel.add(nextButton);
	
	JButton prevButton = new JButton("Previous");
	prevButton.addActionListener((ev) -> {
		hist.previous();
	    });
	addSeriesPanel.add(prevButton);
	
	JButton svgButton = new JButton("SVG");
	svgButton.addActionListener((ev) -> {
	    	hist.saveAsSVG();
	    });
	addSeriesPanel.add(svgButton);
	

	c.gridwidth = GridBagConstraints.REMAINDER;
	mainPanel.add(addSeriesPanel, c);
	
	c.gridwidth = 1;

	c.weightx=0.0;
	c.weighty=0.0;
	add(mainPanel, BorderLayout.SOUTH);
	
	setPreferences();
    }
    
    /**
     * Reads dataURL into hist off the event thread. Each DataThread has its own dataSocket and
     * dataInStream, which its closeStream releases.
     */
    public class DataThread extends Thread {
	Socket dataSocket;
	BufferedReader dataInStream;

	/**
	 * Any outcome ends in closeStream. The key list and display are refreshed only in the
	 * Histogram.EOFException branch, while an IOException just prints a warning.
	 */
	public void run() {
	    try {
		// URL.getPort returns -1 when no port is written, so only an explicit ":7999" takes the
		// socket path; other schemes such as file: and http: go through openStream.
		int port = dataURL.getPort();
		// Port 7999 is read as a plain socket stream rather than through the URL handler
		if (port == 7999) {
		    dataSocket = new Socket(dataURL.getHost(), port);
		    dataInStream = new BufferedReader(new InputStreamReader(dataSocket.getInputStream()));
		} else {
		    dataInStream = new BufferedReader(new InputStreamReader(dataURL.openStream()));
		}
		
		hist.readStream(dataInStream);
		
	    } catch (Histogram.EOFException e) {
		keysCombo.removeAllItems();
		for (Comparable key: hist.keys()) {
		    keysCombo.addItem((String)key);
		}
		hist.show();
	    } catch (IOException e) {
		System.err.println("Warning: "+e.getMessage());
	    } finally {
		closeStream();
	    }
	}

	/**
	 * The reader is closed before the socket. Nulling each field makes a second call do nothing.
	 */
	public void closeStream() {
	    try {
		if (dataInStream != null) { dataInStream.close(); dataInStream = null; }
		if (dataSocket != null) { dataSocket.close(); dataSocket = null; }
	    } catch (IOException e) {
		System.err.println("closeStream(): Warning: "+e.getMessage());
	    }
	}
    }

  
    /**
     * The selected text is saved to the preferences before it is parsed, so even a malformed entry
     * is remembered. On MalformedURLException the chart is neither cleared nor reloaded.
     */
    public void updateDataURL() {
	dataSourceString = (String)dataSourceCombo.getSelectedItem();
	prefs.put("JHistogrammer.dataSourcePath", dataSourceString);
	System.out.println("Setting source "+dataSourceString);

	try {
	    URL newdataURL = new URL(dataSourceString);
	    if (newdataURL == null) System.err.println("Error forming data source URL: "+dataSourceString);
	    
	    dataURL = newdataURL;
	    // The chart is cleared before the thread starts, so the new read begins from an empty
	    // histogram.
	    hist.clear();
	    startThread();
	    
	} catch (MalformedURLException e) {
	    System.err.println("Warning: "+e.getMessage());
	}
    }

    public void setPreferences() {
    }

    /**
     * Inserting the file at index 0 and selecting it fires the combo's action listener, which
     * loads the file through updateDataURL. The parent directory is saved so the next start-up
     * lists its .dat files.
     */
    public void browse() {
        File file = null;
        JFileChooser fc = new JFileChooser();
        fc.setFileFilter(new javax.swing.filechooser.FileFilter() {
                public boolean accept(File f) {
                    return f.getPath().endsWith(".dat");
                }
                public String getDescription(){
                    return "Histogram files";
                }
            });

        int returnVal = fc.showOpenDialog(null);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            file = fc.getSelectedFile();
	    
	    dataSourceCombo.insertItemAt(file.toURI().toString(), 0);
	    dataSourceCombo.setSelectedIndex(0);
	    prefs.put("JHistogrammer.dataSourcePath", file.toURI().toString());
	    prefs.put("JHistogrammer.dataSourceDirectory", file.getParent());
        }
    }
    

    /**
     * Starts one new reader thread for each load.
     */
    public void startThread() {
	dth = new DataThread();
	dth.start();
    }

    
    /**
     * Waits one second, then sets the system look-and-feel before any component is created, so
     * every component picks it up. A failure there only prints a message.
     */
    public static void main(String[] args) {

	try {
	    Thread.sleep(1000);
	} catch (InterruptedException e) {
	    System.err.println("Warning: "+e.getMessage());
	}

        // loading the OS-specific Look-and-Feel
        String lnfname = UIManager.getSystemLookAndFeelClassName();
        try {
		UIManager.setLookAndFeel(lnfname);
        } catch (UnsupportedLookAndFeelException unsup) {
        	System.err.println("Warning: UnsupportedLookAndFeel: "+lnfname);
	} catch (Exception others) {
		System.err.println("Error loading "+lnfname+": "+others);
        }

	JFrame jframe = new JFrame("JHistogrammer");
	jframe.setDefaultCloseOperation(
	    JFrame.EXIT_ON_CLOSE);
	Container mainContentPane = jframe.getContentPane();
	mainContentPane.setLayout(new BorderLayout());

	JMenuBar mainMenuBar = new JMenuBar();
	jframe.setJMenuBar(mainMenuBar);

	// The menu bar is passed in so the panel can add its Main menu. pack then sizes the frame from
	// preferred sizes, including the chart's 700×300.
	mainContentPane.add(new JHistogrammer(mainMenuBar), BorderLayout.NORTH);

	jframe.pack();
	jframe.setVisible(true);
    }
}
