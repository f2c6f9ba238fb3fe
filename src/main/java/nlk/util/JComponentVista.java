package nlk.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;

import nlk.cmap.CMapPrintPreviewDLG;

/**
 * The pages of a map: the component, scaled, laid over a grid of pages of one page format, read
 * row by row. Each page is drawn at the printer DPI into an image, which goes to the page.
 */
public class JComponentVista implements Pageable, Printable {
	protected SimpleCMapComp _comp;
	protected PageFormat _pf;
	protected double _dScale = 1.0;
	protected int _iPagesWide = 1;
	protected int _iPagesHigh = 1;

	public JComponentVista(SimpleCMapComp comp, PageFormat pf) {
		_comp = comp;
		_pf = pf;
	}

	/**
	 * Scales the component, keeping its proportions, as large as pagesWide by pagesHigh pages
	 * hold it; the pages are then those the scaled component covers.
	 */
	public void scaleToFit(int pagesWide, int pagesHigh) {
		Dimension d = _comp.getSize();
		double w = _pf.getImageableWidth(), h = _pf.getImageableHeight();
		// The smaller ratio keeps the proportions. Example: a 1000 x 500 component on 500 x 700
		// imageable pages with 2 by 1 pages gives min(2*500/1000, 700/500) = 1.0.
		_dScale = Math.min(pagesWide * w / d.width, pagesHigh * h / d.height);
		// The 1e-6 stops a width that fills its pages exactly, up to rounding, from counting one
		// more page. Above: 1000*1.0/500 = 2 pages wide, and 500*1.0/700 rounds up to 1 page high.
		_iPagesWide = Math.max(1, (int) Math.ceil(d.width * _dScale / w - 1e-6));
		_iPagesHigh = Math.max(1, (int) Math.ceil(d.height * _dScale / h - 1e-6));
	}

	public int getPagesWide() {
		return _iPagesWide;
	}

	public int getNumberOfPages() {
		return _iPagesWide * _iPagesHigh;
	}

	public PageFormat getPageFormat(int pageIndex) {
		// Called only for its bounds check; every page has the same format.
		getPrintable(pageIndex);
		return _pf;
	}

	public Printable getPrintable(int pageIndex) {
		if (pageIndex < 0 || pageIndex >= getNumberOfPages())
			throw new IndexOutOfBoundsException("page " + pageIndex);
		return this;
	}

	public int print(Graphics g, PageFormat pf, int pageIndex) {
		if (pageIndex >= getNumberOfPages())
			return NO_SUCH_PAGE;
		// The ratio of printer DPI to the 72 points per inch of the page format; at 300 DPI each
		// point becomes about 4.17 pixels.
		double w = pf.getImageableWidth(), h = pf.getImageableHeight(), dpi = CMapPrintPreviewDLG.getPrinterDPI() / 72.0;
		BufferedImage img = new BufferedImage((int) Math.ceil(w * dpi), (int) Math.ceil(h * dpi), BufferedImage.TYPE_INT_RGB);
		Graphics2D ig = img.createGraphics();
		ig.setColor(Color.white);
		ig.fillRect(0, 0, img.getWidth(), img.getHeight());
		ig.scale(dpi, dpi);
		ig.clip(new Rectangle2D.Double(0, 0, w, h));
		// Pages are read row by row: with 2 pages wide, page 3 is column 1, row 1, so the map
		// shifts left by one page width and up by one page height.
		ig.translate(-(pageIndex % _iPagesWide) * w, -(pageIndex / _iPagesWide) * h);
		ig.scale(_dScale, _dScale);
		_comp.print(ig);
		ig.dispose();
		Graphics2D g2 = (Graphics2D) g.create();
		g2.translate(pf.getImageableX(), pf.getImageableY());
		// Scales back to points, so the image fills the imageable area at printer resolution.
		g2.scale(1 / dpi, 1 / dpi);
		g2.drawImage(img, 0, 0, null);
		g2.dispose();
		return PAGE_EXISTS;
	}
}
