/*
 * Shows a modal preview of a map spread over a grid of printed pages. The constructor builds the
 * controls on the Swing thread but does not show the dialog. Each repaint of the pages area
 * rebuilds a JComponentVista from the current layout and page format, so the spinners, the DPI
 * list and Page Setup only change state and repaint. After the dialog closes, the caller reads
 * getPageFormat, getPagesWide, getPagesHigh and getPrinterDPI. The DPI is static, so every preview
 * shares it and it outlives the dialog.
 */
package nlk.cmap;

import core.base.CoreWnd;
import core.util.I18N;
import core.util.SysUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import nlk.base.GraphicalConceptMap;
import nlk.util.JComponentVista;
import nlk.util.SimpleCMapComp;

/**
 * The modal print preview of a map: its pages as they will print, with the page layout (pages
 * wide and high), the page format (the printer job's page dialog) and the printer DPI. iRetVal
 * tells how it closed: 0 cancelled, 1 OK (keep the choices), 2 print.
 */
public class CMapPrintPreviewDLG extends JDialog {
	public int iRetVal = 0;

	/**
	 * Shared by all previews and kept after they close; only a cancel puts back the value from
	 * when this dialog was built.
	 */
	protected static int _iPrinterDPI = 300;

	protected SimpleCMapComp _scmc;
	protected PageFormat _pf;
	/**
	 * Snapshot taken at construction; close(0) restores it.
	 */
	protected int _iOldDPI = _iPrinterDPI;
	/**
	 * Pages wide and high each run from 1 to 20 in steps of 1, starting at 1.
	 */
	protected SpinnerNumberModel _wide = new SpinnerNumberModel(1, 1, 20, 1);
	protected SpinnerNumberModel _high = new SpinnerNumberModel(1, 1, 20, 1);

	public CMapPrintPreviewDLG(CoreWnd owner, GraphicalConceptMap gcm, String title, PageFormat pf) {
		this(owner, gcm, title, pf, true);
	}

	/** bOkButton: whether OK (keep the choices without printing) is offered beside Print and Cancel. */
	public CMapPrintPreviewDLG(CoreWnd owner, GraphicalConceptMap gcm, String title, PageFormat pf, boolean bOkButton) {
		super(owner, title, true);
		_pf = pf;
		// The controls are built on the Swing thread.
		SysUtils.runOnSwingThread(() -> {
			build(gcm, bOkButton);
			return null;
		});
	}

	protected void build(GraphicalConceptMap gcm, boolean bOkButton) {
		I18N i18n = new I18N("nlk.cmap.encodings.CMapEditMod");
		// This component is never added to the dialog; it is only sized so paintPages can print it
		// into the page previews.
		_scmc = new SimpleCMapComp(gcm);
		_scmc.drawHeadersAndFooters(true);
		_scmc.setSize(_scmc.getPreferredSize());
		JComponent pages = new JComponent() {
			protected void paintComponent(Graphics g) {
				paintPages((Graphics2D) g, getSize());
			}
		};
		// Only the starting size: paintPages scales the pages to whatever size the area gets.
		pages.setPreferredSize(new Dimension(640, 480));
		getContentPane().add(pages, BorderLayout.CENTER);

		JPanel south = new JPanel();
		south.add(new JLabel(i18n.getString("Print_Preview_Pages_Wide")));
		south.add(new JSpinner(_wide));
		south.add(new JLabel(i18n.getString("Print_Preview_Pages_High")));
		south.add(new JSpinner(_high));
		_wide.addChangeListener(e -> pages.repaint());
		_high.addChangeListener(e -> pages.repaint());
		JComboBox<Integer> dpi = new JComboBox<Integer>(new Integer[] { 72, 150, 300, 600 });
		dpi.setSelectedItem(_iPrinterDPI);
		// The listener is added after the initial selection, so setting the stored DPI does not
		// fire it.
		dpi.addActionListener(e -> {
			_iPrinterDPI = (Integer) dpi.getSelectedItem();
			pages.repaint();
		});
		south.add(new JLabel(i18n.getString("Print_Preview_DPI")));
		south.add(dpi);
		south.add(button(i18n.getString("Print_Preview_Page_Setup"), e -> {
			// PrinterJob.pageDialog returns the format it was given when the user cancels, so _pf
			// is never left null.
			_pf = PrinterJob.getPrinterJob().pageDialog(_pf);
			pages.repaint();
		}));
		south.add(button(i18n.getString("Print_Preview_Print"), e -> close(2)));
		if (bOkButton)
			south.add(button(i18n.getString("Print_Preview_OK"), e -> close(1)));
		south.add(button(i18n.getString("Print_Preview_Cancel"), e -> close(0)));
		getContentPane().add(south, BorderLayout.SOUTH);
		// Closing the window counts as Cancel, which also restores the DPI.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close(0);
			}
		});
		pack();
		setLocationRelativeTo(getOwner());
	}

	protected JButton button(String text, ActionListener al) {
		JButton b = new JButton(text);
		b.addActionListener(al);
		return b;
	}

	protected void close(int ret) {
		// iRetVal is set before setVisible(false) ends the modal show, so the caller reads the
		// right value.
		iRetVal = ret;
		if (ret == 0)
			_iPrinterDPI = _iOldDPI;
		setVisible(false);
		dispose();
		_scmc.cleanUpComputedData();
	}

	/** The pages side by side as they lie over the map, each as the printer gets it. */
	protected void paintPages(Graphics2D g, Dimension size) {
		JComponentVista jcv = new JComponentVista(_scmc, _pf);
		jcv.scaleToFit(getPagesWide(), getPagesHigh());
		// Rows are pages divided by columns: 2 wide and 3 high gives 6 pages in 3 rows.
		int cols = jcv.getPagesWide(), rows = jcv.getNumberOfPages() / cols, gap = 10;
		// Scale that fits the grid both ways. For 640x480 with one 612x792 page and a gap of 10:
		// (640-20)/612 = 1.01 and (480-20)/792 = 0.581, so s = 0.581.
		double s = Math.min((size.width - gap * (cols + 1)) / (cols * _pf.getWidth()),
				(size.height - gap * (rows + 1)) / (rows * _pf.getHeight()));
		// Centres the grid horizontally only: (640 - 10 - (612*0.581 + 10)) / 2 is about 132
		// pixels in. The top is not centred.
		g.translate((size.width - gap - cols * (_pf.getWidth() * s + gap)) / 2, 0);
		for (int i = 0; i < jcv.getNumberOfPages(); i++) {
			// Each page gets its own copy of g, so one page's translate and scale do not build on
			// the last.
			Graphics2D pg = (Graphics2D) g.create();
			pg.translate(gap + (i % cols) * (_pf.getWidth() * s + gap), gap + (i / cols) * (_pf.getHeight() * s + gap));
			pg.scale(s, s);
			Rectangle2D page = new Rectangle2D.Double(0, 0, _pf.getWidth(), _pf.getHeight());
			pg.setColor(Color.white);
			pg.fill(page);
			// Page i is printed in page coordinates over the white fill. The grey outline comes
			// after it, so the map cannot cover it.
			jcv.print(pg, _pf, i);
			pg.setColor(Color.gray);
			pg.draw(page);
			pg.dispose();
		}
	}

	public static int getPrinterDPI() {
		return _iPrinterDPI;
	}

	public static void setPrinterDPI(int dpi) {
		_iPrinterDPI = dpi;
	}

	public PageFormat getPageFormat() {
		return _pf;
	}

	public int getPagesWide() {
		return _wide.getNumber().intValue();
	}

	public int getPagesHigh() {
		return _high.getNumber().intValue();
	}

	public void setPageLayout(int pagesWide, int pagesHigh) {
		_wide.setValue(pagesWide);
		_high.setValue(pagesHigh);
	}
}
