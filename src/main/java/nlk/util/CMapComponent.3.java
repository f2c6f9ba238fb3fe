package nlk.util;
import core.util.graphics.CoreGraphicsUtils;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.swing.ImageIcon;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeListener;
import nlk.base.Concept;
import nlk.base.DrawingContext;
import nlk.base.Entity;
import nlk.base.ExtColor;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalNode;
import nlk.util.nodeTextHandlers.TextEditHandler;

public class CMapComponent extends LayerComponent
	implements ChangeListener, ImageObserver{

	private static BufferedImage _badAreaImg = null;

	private static boolean _bAllowResizeNode = true;

	protected Rectangle _helpRedrawRect = null;
	protected boolean _bNeedRecomputeGraphicalData = true;

	Polygon pSelectionBounds = null;

	protected boolean bShowInitialBackgroundHelp = true;
	protected static String createConceptHelpLine1 = "";	
	protected static String createConceptHelpLine2 = "()";
	protected static String createConceptHelpLine3 = "";

	protected static String createLinkHelpLine1 = "(Select the above Concept and)";
	protected static String createLinkHelpLine2 = "(Type to change its text or)";
	protected static String createLinkHelpLine3 = "(click & drag the arrow above it to make a link)";

	public boolean bRepositioningBackground = false;

	protected boolean bDragSelectionOn = false;
	protected Point ptDragReference = null;
	protected Point ptDragCurrent = null;
	protected GraphicalConceptMap _gcm;
	protected Vector _vSelectedGraphicalEntitys = new Vector(5);

	protected Hashtable _htGEsSelectedByName = new Hashtable(3);

	protected static boolean bAntialias = true;

	protected DrawingContext dc = new DrawingContext();

	protected TextEditHandler _txtEditHandler = null;

	protected boolean _bEnableMiniBar = true;
	protected static ImageIcon minibar = null;
	protected Rectangle _rMiniBarBounds = null;

	protected GraphicalConnection _geNewConnection = null;

	protected static ImageIcon _check = null;
	protected Rectangle _rCheckBounds = null;
	protected static ImageIcon _cancel = null;
	protected Rectangle _rCancelBounds = null;

	protected static boolean _bDrawNodeCtrlPts = true;

	protected JScrollPane _scrollpane = null;

	protected double _dScaleFactor = 1d;
	protected double _dTransX = 0.0d, _dTransY = 0.0d;
	

	/**
	 * Paints in a fixed order: background fill, map pass 1, the hatch outside a locked canvas, map
	 * pass 2, help text, selection extras, rubber band, background handles, then viewport-fixed
	 * overlays in plain pixels.
	 */
	protected void paintComponent(Graphics g)
	{
		Dimension d = null;
		dc.styleSheet = _gcm.getStyleSheet();
		dc.graphics = (Graphics2D)g;
		dc.htSelected = _htGEsSelectedByName;
		dc.dScaleFactor = _dScaleFactor;
		dc.dTransX = _dTransX;
		dc.dTransY = _dTransY;

		if (bAntialias) {
			dc.graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
														 RenderingHints.VALUE_ANTIALIAS_ON);
			dc.graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
														 RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		}
		else {
			dc.graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
														 RenderingHints.VALUE_ANTIALIAS_OFF);
			dc.graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
														 RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		}

		// The stylesheet value must be an ExtColor. A transparent background is painted white.
		ExtColor ecBackground = (ExtColor)(dc.get("nlk.base.graphicalconceptmap.background.color",
																							_gcm.getStyleSheet()));
		d = getSize();

		if(ecBackground.isTransparent()){
			g.setColor(Color.white);
		}
		else{
			g.setColor(ecBackground);
		}
		g.fillRect(0, 0, d.width, d.height);

		// Translate first, then scale, so a map point m lands at m*scale + trans. Every undo below
		// reverses this order: unscale first, then untranslate.
		dc.graphics.translate(_dTransX, _dTransY);
		dc.graphics.scale(_dScaleFactor, _dScaleFactor);

		if(_scrollpane == null){
			getBounds(dc.rViewArea);
		}
		else{
			dc.rViewArea.setFrame(_scrollpane.getViewport().getViewRect());
		}

		// convert the view area to map coordinates
		dc.rViewArea.setFrame(ComponentToMap(dc.rViewArea));

		// The flag is cleared before the recompute, so one request triggers one recompute even if
		// a repaint arrives meanwhile.
		if(_bNeedRecomputeGraphicalData){
			_bNeedRecomputeGraphicalData = false;

			_gcm.computeGraphicalData(dc);
			long timestamp3 = System.currentTimeMillis();
			long timestamp4 = System.currentTimeMillis();

			resizeCanvasIfNeeded();
		}

		// The hatch is filled between the two draw passes, so pass 1 output ends up under it and
		// pass 2 output on top. The mode is reset to 0 after each pass.
		_gcm.iDrawMode = 1;
		_gcm.drawEntity(dc);
		_gcm.iDrawMode = 0;

		if(_gcm.isCanvasSizeLocked() && _badAreaImg != null){
			// Drops back to component pixels, so the hatch tiles at image size whatever the zoom.
			dc.graphics.scale(1d/_dScaleFactor, 1d/_dScaleFactor);
			dc.graphics.translate(-_dTransX, -_dTransY);

			// Canvas size in pixels, clipped to the component. For example, 800x600 at scale 0.5
			// gives w=400, h=300. The L-shaped polygon covers the whole component except the
			// top-left w by h block.
			int w = (int)(_gcm.getCanvasWidth()*_dScaleFactor);
			if(w > d.width){
				w = d.width;
			}
			int h = (int)(_gcm.getCanvasHeight()*_dScaleFactor);
			if(h > d.height){
				h = d.height;
			}
			java.awt.Polygon p = new java.awt.Polygon();
			p.addPoint(w, 0);
			p.addPoint(d.width, 0);
			p.addPoint(d.width, d.height);
			p.addPoint(0, d.height);
			p.addPoint(0, h);
			p.addPoint(w, h);
			java.awt.TexturePaint tp = new TexturePaint(_badAreaImg, new Rectangle(0, 0, _badAreaImg.getWidth(), _badAreaImg.getHeight()));
			dc.graphics.setPaint(tp);


			dc.graphics.fill(p);

			// Restores the map transform in the same order as the first setup.
			dc.graphics.translate(_dTransX, _dTransY);
			dc.graphics.scale(_dScaleFactor, _dScaleFactor);
		}

		_gcm.iDrawMode = 2;
		_gcm.drawEntity(dc);
		_gcm.iDrawMode = 0;

		Enumeration e = _gcm.getConceptMapRef().getConceptRefs();
		if(bShowInitialBackgroundHelp){
			Rectangle rCanvasBounds = new Rectangle(0, 0, _gcm.getCanvasWidth(), _gcm.getCanvasHeight());
			if(getContainingScrollPane() != null){
				rCanvasBounds = ComponentToMap(getContainingScrollPane().getViewport().getViewRect());
			}
			Font f = new Font("SanSerif", Font.PLAIN, 10);
			dc.graphics.setFont(f);
			dc.graphics.setColor(Color.gray);
			FontMetrics fm = dc.graphics.getFontMetrics();

			int mode=1;

			// With an empty map the three lines are centred as a block in the visible area. Adding
			// the ascent turns the block top into the baseline that drawString expects. There is
			// nothing to undraw, so the redraw rect is cleared.
			if(e == null || !e.hasMoreElements()){
				_helpRedrawRect = null;
				Rectangle2D rLine1 = fm.getStringBounds(createConceptHelpLine1, g);
				Rectangle2D rLine2 = fm.getStringBounds(createConceptHelpLine2, g);
				Rectangle2D rLine3 = fm.getStringBounds(createConceptHelpLine3, g);

				switch(mode){
					case 0:
					case 1:
						int x = (int)(rCanvasBounds.x + (rCanvasBounds.width - rLine1.getWidth())/2d);
						int y = (int)(rCanvasBounds.y + (rCanvasBounds.height - 3*rLine1.getHeight())/2d) + fm.getAscent();
						dc.graphics.drawString(createConceptHelpLine1, x, y);

						x = (int)(rCanvasBounds.x + (rCanvasBounds.width - rLine2.getWidth())/2d);
						y = y + fm.getHeight();
						dc.graphics.drawString(createConceptHelpLine2, x, y);

						x = (int)(rCanvasBounds.x + (rCanvasBounds.width - rLine3.getWidth())/2d);
						y = y + fm.getHeight();
						dc.graphics.drawString(createConceptHelpLine3, x, y);
						break;
				}
			}
			else{
				Entity ent = (Entity)e.nextElement();
				// The link hint shows only when the map holds exactly one entity and it is a
				// Concept. Its selected graphical rep must be a GraphicalConcept for the cast
				// below.
				if(ent instanceof Concept && !e.hasMoreElements()){

					Concept c = (Concept)ent;
					GraphicalConcept gc = (GraphicalConcept)c.getSelectedGraphicalRepRef();
					Rectangle r = gc.getBounds(dc);
					Rectangle2D rLine1 = fm.getStringBounds(createLinkHelpLine1, g);
					Rectangle2D rLine2 = fm.getStringBounds(createLinkHelpLine2, g);
					Rectangle2D rLine3 = fm.getStringBounds(createLinkHelpLine3, g);

					//saved to "undraw" this help if clicked on
					if(_helpRedrawRect == null){
						_helpRedrawRect = new Rectangle();
					}

					switch(mode){
						case 0:
							int x = r.x;
							int y = r.y + r.height + 5;

							x = (int)(r.x + (r.width - rLine1.getWidth())/2d);
							_helpRedrawRect.x = x;
							_helpRedrawRect.y = y;
							_helpRedrawRect.width = (int)(rLine1.getWidth() > rLine2.getWidth() ?
																					 (rLine1.getWidth() > rLine3.getWidth() ? rLine1.getWidth() : rLine3.getWidth())
																					 : (rLine2.getWidth() > rLine3.getWidth() ? rLine2.getWidth() : rLine3.getWidth()));

							y = y + fm.getHeight();
							dc.graphics.drawString(createLinkHelpLine1, x, y);

							x = (int)(r.x + (r.width - rLine2.getWidth())/2d);
							y = y + fm.getHeight();
							if(x < _helpRedrawRect.x){
								_helpRedrawRect.x = x;
							}
							dc.graphics.drawString(createLinkHelpLine2, x, y);

							x = (int)(r.x + (r.width - rLine3.getWidth())/2d);
							y = y + fm.getHeight();
							if(x < _helpRedrawRect.x){
								_helpRedrawRect.x = x;
							}
							dc.graphics.drawString(createLinkHelpLine3, x, y);

							_helpRedrawRect.height = 4*fm.getHeight();

							_helpRedrawRect.x = _helpRedrawRect.x - 5;
							_helpRedrawRect.width = _helpRedrawRect.width + 10;
							break;
						case 1:
							// With nothing selected, line 1 goes 5 units right of the concept.
							// Otherwise lines 2 and 3 are stacked there. Either way the text is
							// vertically centred on the node.
							if(_vSelectedGraphicalEntitys.isEmpty()){
								x = r.x + r.width + 5;
								y = (int)(r.y + (r.height - rLine1.getHeight())/2d);

								_helpRedrawRect.x = x;
								_helpRedrawRect.y = y;
								_helpRedrawRect.width = (int)rLine1.getWidth();
								_helpRedrawRect.height = (int)rLine1.getHeight();
							y = y + fm.getMaxAscent();
								dc.graphics.drawString(createLinkHelpLine1, x, y);
							}
							else{
								x = r.x + r.width + 5;
								y = (int)(r.y + (r.height - (rLine2.getHeight() + rLine3.getHeight()))/2d);

								_helpRedrawRect.x = x;
								_helpRedrawRect.y = y;
								_helpRedrawRect.width = (int)(rLine2.getWidth() > rLine3.getWidth() ? rLine2.getWidth() : rLine3.getWidth());
								_helpRedrawRect.height = (int)(rLine2.getHeight() + rLine3.getHeight());
								y = y + fm.getMaxAscent();
								dc.graphics.drawString(createLinkHelpLine2, x, y);

								y = (int)(y + rLine2.getHeight());
								dc.graphics.drawString(createLinkHelpLine3, x, y);
							}
							break;
					}
				}
				else{
					_helpRedrawRect = null;
				}
			}
		}

		// Cleared on every paint, so a bar bounds from an earlier paint never survives when no bar
		// is drawn.
		_rMiniBarBounds = null;
		if(_vSelectedGraphicalEntitys.size() == 1 && _txtEditHandler == null){
			GraphicalEntity ge = (GraphicalEntity)_vSelectedGraphicalEntitys.elementAt(0);
			if(ge.isVisible()){
				if(ge instanceof GraphicalNode){
					if(_bEnableMiniBar && minibar != null){
						if(_geNewConnection == null){
							Rectangle r = ge.getBounds(dc);
							_rMiniBarBounds = new Rectangle(0,0,minibar.getIconWidth(), minibar.getIconHeight());
							// g and dc.graphics are the same object, so the bar is placed in map
							// coordinates. For example, node x=100, width 80 and icon width 40
							// give x=120, 6 units above the node top.
							_rMiniBarBounds.x = r.x + r.width/2 - _rMiniBarBounds.width/2;
							_rMiniBarBounds.y = r.y - _rMiniBarBounds.height - 6;
							g.drawImage(minibar.getImage(), _rMiniBarBounds.x, _rMiniBarBounds.y, dc.imgObserver);
							g.setColor(Color.black);
							// The border sits one unit outside the image on every side.
							g.drawRect(_rMiniBarBounds.x-1, _rMiniBarBounds.y-1, _rMiniBarBounds.width+1, _rMiniBarBounds.height+1);
							if(_bAllowResizeNode && !((GraphicalNode)ge).isExpanded() && 
								 !((GraphicalNode)ge).getNodeRef().getNodeLocked()){
								((GraphicalNode)ge).drawResizeNobs(dc);
							}
						}
						else if(_bDrawNodeCtrlPts){
							ge.drawCtrlPoints(dc);
						}
					}
				}
				if(ge instanceof GraphicalConnection){
					ge.drawCtrlPoints(dc);
				}
			}
		}

		if(_geNewConnection != null){
			_geNewConnection.drawEntity(dc);
		}

		if(bDragSelectionOn && ptDragCurrent != null && ptDragReference != null){
			g.setColor(Color.black);
			// XOR mode, so drawing the same rubber band again erases it. A drag rectangle takes
			// precedence over a lasso polygon.
			g.setXORMode(Color.white);
			Rectangle drawRect = core.util.graphics.CoreGraphicsUtils.getRectangleDefinedBy(ptDragReference, ptDragCurrent);
			core.util.graphics.CoreGraphicsUtils.drawRect(g, drawRect.x, drawRect.y, drawRect.width, drawRect.height, 1.0, 3);
		}
		else if(bDragSelectionOn && pSelectionBounds != null){	

			g.setColor(Color.black);
			g.setXORMode(Color.white);

			core.util.graphics.CoreGraphicsUtils.drawPolyline(g, pSelectionBounds.xpoints, pSelectionBounds.ypoints, pSelectionBounds.npoints, 1.0, 3);	

			g.setColor(Color.gray);

			// The closing edge from the last point back to the first is drawn in gray. This needs
			// npoints of at least 1.
			core.util.graphics.CoreGraphicsUtils.drawLine(g, pSelectionBounds.xpoints[0], pSelectionBounds.ypoints[0],
				pSelectionBounds.xpoints[pSelectionBounds.npoints-1], pSelectionBounds.ypoints[pSelectionBounds.npoints-1], 1.0, 3);
			
			g.setPaintMode();
		}

		Rectangle2D.Double rBackground = _gcm.getBackgroundImageBounds2D(dc);
		int nobSize = 6;
		// Handles are sized in map units. Below 1:1 they are enlarged to stay 6 screen pixels: at
		// scale 0.5, nobSize is 12.
		if(_dScaleFactor < 1.0){
			nobSize = (int)(nobSize/_dScaleFactor);
		}
		Rectangle r = null;

		if(bRepositioningBackground && rBackground != null && rBackground.width > 0 && rBackground.height > 0){

			Stroke stroke = dc.graphics.getStroke();
			Color oldcolor = dc.graphics.getColor();
			dc.graphics.setStroke(core.util.graphics.CoreGraphicsUtils.getStroke(1.0, 3));
			dc.graphics.setColor(Color.black);
			dc.graphics.setXORMode(Color.white);
			dc.graphics.draw(rBackground);
			dc.graphics.setColor(oldcolor);
			dc.graphics.setStroke(stroke);
			dc.graphics.setPaintMode();

			r = new java.awt.Rectangle(0,0,nobSize,nobSize);

			// Eight handles sit just outside the image bounds: four at the corners, and edge
			// midpoints only when that side is longer than a handle.
			r.x = (int)(rBackground.x - nobSize);
			r.y = (int)(rBackground.y - nobSize);
			dc.graphics.setColor(Color.white);
			dc.graphics.fill(r);
			dc.graphics.setColor(Color.black);
			dc.graphics.draw(r);

			r.x = (int)(rBackground.x - nobSize);
			r.y = (int)(rBackground.y + rBackground.height);
			dc.graphics.setColor(Color.white);
			dc.graphics.fill(r);
			dc.graphics.setColor(Color.black);
			dc.graphics.draw(r);

			r.x = (int)(rBackground.x + rBackground.width);
			r.y = (int)(rBackground.y - nobSize);
			dc.graphics.setColor(Color.white);
			dc.graphics.fill(r);
			dc.graphics.setColor(Color.black);
			dc.graphics.draw(r);

			r.x = (int)(rBackground.x + rBackground.width);
			r.y = (int)(rBackground.y + rBackground.height);
			dc.graphics.setColor(Color.white);
			dc.graphics.fill(r);
			dc.graphics.setColor(Color.black);
			dc.graphics.draw(r);

			if(rBackground.width > nobSize){
				r.x = (int)(rBackground.x + rBackground.width/2d - 3);
				r.y = (int)(rBackground.y - nobSize);
				dc.graphics.setColor(Color.white);
				dc.graphics.fill(r);
				dc.graphics.setColor(Color.black);
				dc.graphics.draw(r);

				r.y = (int)(rBackground.y + rBackground.height);
				dc.graphics.setColor(Color.white);
				dc.graphics.fill(r);
				dc.graphics.setColor(Color.black);
				dc.graphics.draw(r);
			}

			if(rBackground.height > nobSize){
				r.x = (int)(rBackground.x - nobSize);
				r.y = (int)(rBackground.y + rBackground.height/2d - 3);
				dc.graphics.setColor(Color.white);
				dc.graphics.fill(r);
				dc.graphics.setColor(Color.black);
				dc.graphics.draw(r);

				r.x = (int)(rBackground.x + rBackground.width);
				dc.graphics.setColor(Color.white);
				dc.graphics.fill(r);
				dc.graphics.setColor(Color.black);
				dc.graphics.draw(r);
			}
		}
		else{
			// When not repositioning, the button bounds are cleared so they cannot match a later
			// click.
			_rCheckBounds = null;
			_rCancelBounds = null;	
		}
		// The rest is drawn in component pixels, pinned to the visible part of the view.
		dc.graphics.scale(1d/_dScaleFactor, 1d/_dScaleFactor);
		dc.graphics.translate(-_dTransX, -_dTransY);

		Rectangle rWindowBounds = getBounds();
		if(_scrollpane != null){
			rWindowBounds = _scrollpane.getViewport().getViewRect();
		}

		// Check and cancel appear only inside a scroll pane. Both icons must be loaded at this
		// point.
		if(_scrollpane != null && bRepositioningBackground && rBackground != null && rBackground.width > 0 && rBackground.height > 0){
			Rectangle rEditControlBounds = rWindowBounds;
			{
				if(_rCancelBounds == null){
					_rCancelBounds = new Rectangle();
				}
				// nobSize is reused here as the combined width of both icons.
				nobSize = _cancel.getIconWidth() + _check.getIconWidth();

				_rCancelBounds.width = _cancel.getIconWidth();
				_rCancelBounds.height = _cancel.getIconHeight();

				// Cancel sits right of check, both 4 pixels in from the visible top-left. With two
				// 16-pixel icons, cancel x = left+20 and check x = left+4.
				_rCancelBounds.x = rEditControlBounds.x + 4 + nobSize - _rCancelBounds.width;
				_rCancelBounds.y = rEditControlBounds.y + 4;
				dc.graphics.setColor(Color.white);
				dc.graphics.fill(_rCancelBounds);
				dc.graphics.drawImage(_cancel.getImage(), _rCancelBounds.x, _rCancelBounds.y, dc.imgObserver);
				dc.graphics.setColor(Color.black);
				dc.graphics.draw(_rCancelBounds);

				if(_rCheckBounds == null){
					_rCheckBounds = new Rectangle();
				}

				_rCheckBounds.width = _check.getIconWidth();
				_rCheckBounds.height = _check.getIconHeight();

				_rCheckBounds.x = _rCancelBounds.x - _rCheckBounds.width;
				_rCheckBounds.y = _rCancelBounds.y;
				dc.graphics.setColor(Color.white);
				dc.graphics.fill(_rCheckBounds);
				dc.graphics.drawImage(_check.getImage(), _rCheckBounds.x, _rCheckBounds.y, dc.imgObserver);
				dc.graphics.setColor(Color.black);
				dc.graphics.draw(_rCheckBounds);

			}
		}

		String sHeader = _gcm.getConceptMapRef().getHeaderText();
		String sFooter = _gcm.getConceptMapRef().getFooterText();

		Font f = GraphicalConceptMap._defaultHeaderFont;
		// Header and footer are drawn at half opacity over the map. The previous composite is
		// restored at the end.
		int STYLE = AlphaComposite.SRC_OVER;
		float ALPHA = 0.5f;
		AlphaComposite composite = AlphaComposite.getInstance(STYLE, ALPHA);
		Composite oldComposite = dc.graphics.getComposite();

		dc.graphics.setFont(f);
		FontRenderContext frc = dc.graphics.getFontRenderContext();
		dc.graphics.setComposite(composite);
		TextLayout layout = null;
		Rectangle2D.Double bounds = new Rectangle2D.Double();

		int tempx = (int)(rWindowBounds.getX());
		int tempy = (int)(rWindowBounds.getY());

		Shape outline = null;

		if(sHeader != null && sHeader.trim().length() > 0){
			layout = new TextLayout(sHeader, f, frc);
			// The width comes from the logical highlight. The height comes from the glyph outline,
			// padded half a unit above and below.
			bounds.setFrame(layout.getLogicalHighlightShape(0, sHeader.length()).getBounds2D());
			outline = layout.getOutline(null);
			Rectangle2D bnds = outline.getBounds2D();
			bounds.y = bnds.getY()-0.5;
			bounds.height = bnds.getHeight()+1;
			bounds.width = bounds.width + .5;

			// The header baseline sits the box height plus 5 below the top of the visible area,
			// centred horizontally.
			double y = rWindowBounds.getY() + bounds.height + 5;

			double x = rWindowBounds.getCenterX() - bounds.getCenterX();

			// The layout is drawn at the origin, so the box and the text share one translation,
			// which is undone right after.
			dc.graphics.translate(x,y);

			dc.graphics.setColor(Color.white);
			dc.graphics.fill(bounds);
			dc.graphics.setColor(Color.black);
			layout.draw(dc.graphics, 0.0f, 0.0f);
			dc.graphics.translate(-x,-y);
		}

		if(sFooter != null && sFooter.trim().length() > 0){
			layout = new TextLayout(sFooter, f, frc);
			bounds.setFrame(layout.getLogicalHighlightShape(0, sFooter.length()).getBounds2D());
			outline = layout.getOutline(null);
			Rectangle2D bnds = outline.getBounds2D();
			bounds.y = bnds.getY()-0.5;
			bounds.height = bnds.getHeight()+1;
			bounds.width = bounds.width + .5;
			
			double x = rWindowBounds.getCenterX() - bounds.getCenterX();

			// The footer baseline sits descent + leading + 5 above the bottom of the visible area.
			double y = rWindowBounds.getY() + rWindowBounds.getHeight() - layout.getDescent() - layout.getLeading() - 5;

			dc.graphics.translate(x,y);
			dc.graphics.setColor(Color.white);
			dc.graphics.fill(bounds);
			dc.graphics.setColor(Color.black);
			layout.draw(dc.graphics, 0.0f, 0.0f);
			dc.graphics.translate(-x,-y);
		}
		dc.graphics.setComposite(oldComposite);
	}



}
