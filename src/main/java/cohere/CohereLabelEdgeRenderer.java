/*
 * Draws a prefuse edge coloured by its "Link Group" value, writes its "Link Label" text at the
 * middle of the segment, and puts a small filled circle near each end that has a non-empty role.
 * The base EdgeRenderer draws the line first and leaves the end points in m_tmpPoints. render then
 * clips the source end to the source item's bounds and works out the label and marker positions
 * from the two ends. Role strings are kept in instance fields that persist across calls, and the
 * marker shapes are handed back to the CohereTableEdgeItem.
 */
package cohere;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

import prefuse.render.EdgeRenderer;
import prefuse.util.ColorLib;
import prefuse.util.GraphicsLib;
import prefuse.visual.VisualItem;

public class CohereLabelEdgeRenderer extends EdgeRenderer
    {

	/**
	 * Colours for the "Positive" and "Negative" link groups; any other group, including none, uses
	 * DEFAULT_COLOUR, which is also the label colour.
	 */
	private static Color NEGATIVE_COLOUR = new Color(193, 0, 49);
	private static Color POSITIVE_COLOUR = new Color(0,189,83);
	private static Color DEFAULT_COLOUR = ColorLib.getColor(ColorLib.gray(100));
	/**
	 * Set only when the item has the matching column, so an item without it is drawn with the
	 * value left by the previous call; the empty string means no marker.
	 */
	private String sourceRole = "";
	private String targetRole = "";
	Line2D.Double line;
	Point2D.Double[] vertices;

	public CohereLabelEdgeRenderer(int edgeType, int arrowType)
	{
		super(edgeType, arrowType);
	}

	@Override
	public void render(Graphics2D g, VisualItem item) {
		// The cast requires every item given to this renderer to be a CohereTableEdgeItem, which
		// supplies the source item and stores the marker shapes.
		CohereTableEdgeItem edge = (CohereTableEdgeItem)item;
		VisualItem sourceItem = edge.getSourceItem(); 
		//get relavent values..
		String label = "";
		String linkGroup = "";
		if(item.canGet("Link Label", String.class))
		{
			label = (String)item.get("Link Label");
		}
		if(item.canGet("Target Role", String.class))
		{
			this.targetRole = (String)item.get("Target Role");
		}
		if(item.canGet("Source Role", String.class))
		{
			this.sourceRole = (String)item.get("Source Role");
		}
		if(item.canGet("Link Group", String.class))
		{
			linkGroup =(String)item.get("Link Group");
		}
		// The colours must be set before super.render so that the base renderer strokes and fills
		// the line and arrow with them.
		if (linkGroup.equals("Positive"))
		{
			item.setFillColor(POSITIVE_COLOUR.getRGB());
			item.setStrokeColor(POSITIVE_COLOUR.getRGB());
		}
		else if (linkGroup.equals("Negative"))
		{
			item.setFillColor(NEGATIVE_COLOUR.getRGB());
			item.setStrokeColor(NEGATIVE_COLOUR.getRGB());
		}
		else
		{
			item.setFillColor(DEFAULT_COLOUR.getRGB());
			item.setStrokeColor(DEFAULT_COLOUR.getRGB());
		}

		//call to super class render()
		super.render(g, item);
		// These are valid only after super.render, which fills m_tmpPoints with the end points:
		// index 0 is the source end and index 1 is the target end.
		Point2D targetEnd = m_tmpPoints[1];
		Point2D sourceEnd = m_tmpPoints[0];

		// clip the line end to the bounds of the source item
		// The clipped point becomes the marker anchor for the source end; when no intersection is
		// found the unclipped end point is kept.
		int intersectCount = GraphicsLib.intersectLineRectangle(targetEnd, sourceEnd, sourceItem.getBounds(), m_isctPoints);
		if (intersectCount > 0)
		{
			sourceEnd = m_isctPoints[0];
		}

		// calculate using differences
		double width = 0;
		if (sourceEnd.getX() > targetEnd.getX())
		{
			width = sourceEnd.getX() - targetEnd.getX();
		}
		else
		{
			width = targetEnd.getX() - sourceEnd.getX();
		}    

		double height = 0;
		if (sourceEnd.getY() > targetEnd.getY())
		{
			height = sourceEnd.getY() - targetEnd.getY();
		}
		else
		{
			height = targetEnd.getY() - sourceEnd.getY();
		}
		if(label != null && !label.equals(""))
		{
			// draw the label centred on the middle of the line
			AffineTransform oldTransform = g.getTransform();
			double xMin = Math.min(targetEnd.getX(), sourceEnd.getX());
			double yMin = Math.min(targetEnd.getY(), sourceEnd.getY());
		    g.setFont(new Font("Arial", Font.PLAIN, 12));

		    FontMetrics fm = g.getFontMetrics();
		    int stringWidth  = fm.stringWidth(label);
			float labelY = 0f;
			// Both branches give the midpoint of the two y values, and the same holds for x below;
			// for example, ends at y 10 and 50 give 30.
			if(targetEnd.getY() == yMin)
			{
				labelY = (float)(targetEnd.getY() + (sourceEnd.getY() - targetEnd.getY() ) / 2);
			}
			else
			{
				labelY = (float)(sourceEnd.getY() + (targetEnd.getY() - sourceEnd.getY() ) / 2);   
			}
			float labelX = 0f;
			if(targetEnd.getX() == xMin)
			{
				// Subtracting half the string width centres the text horizontally, and the y value
				// is the baseline, so the text sits just above the midpoint; for example, a
				// midpoint x of 100 and a width of 41 give 100 - 20 = 80, using integer division.
				labelX = (float)(targetEnd.getX() + (sourceEnd.getX() - targetEnd.getX() ) / 2) - (stringWidth/2);
			}
			else
			{
				labelX = (float)(sourceEnd.getX() + (targetEnd.getX() - sourceEnd.getX() ) / 2) - (stringWidth/2);
			}
			g.setPaint(DEFAULT_COLOUR);
			g.drawString(label, labelX, labelY);    
			g.setTransform(oldTransform);
		}
		double lineLength = Math.sqrt(( width * width )+( height * height));
		// distance of the role markers from the line ends
		int positionAddition = 10;
		// Lines of 20 pixels or less pull the markers in to 2 pixels, so each stays near its own
		// end.
		if(lineLength <= 20)
		{
			positionAddition = 2;
		}
		// angle in radians
		double angleRads = Math.atan( height / width);
		// vertical and horizontal parts of the marker offset
		double newHeight = Math.sin(angleRads) * positionAddition;
		// For a source at (0,0) and a target at (30,40), the length is 50, the offset is 10,
		// newHeight is 8 and newWidth is 6.
		double newWidth = Math.cos(angleRads) * positionAddition;


		Shape ellipseTarget = null;
		Shape ellipseSource = null;
		// Each branch moves the source marker centre toward the target by newWidth and newHeight,
		// then subtracts 4 to turn that centre into the corner of an 8 by 8 circle; in the example
		// above, the circle is centred at (6,8).
		if(!sourceRole.equals(""))
		{
			if(targetEnd.getX() < sourceEnd.getX())
			{
				if(targetEnd.getY() > sourceEnd.getY())
				{
					ellipseSource = new Ellipse2D.Double((sourceEnd.getX() - newWidth) - 4, (sourceEnd.getY() + newHeight) - 4, 8, 8);
				}
				else
				{
					ellipseSource = new Ellipse2D.Double((sourceEnd.getX() - newWidth) - 4, (sourceEnd.getY() - newHeight) - 4, 8, 8);                
				}
			}
			else
			{
				if(targetEnd.getY() > sourceEnd.getY())
				{
					ellipseSource = new Ellipse2D.Double((sourceEnd.getX() + newWidth) - 4, (sourceEnd.getY() + newHeight) - 4, 8, 8);
				}
				else
				{
					ellipseSource = new Ellipse2D.Double((sourceEnd.getX() + newWidth) - 4, (sourceEnd.getY() - newHeight) - 4, 8, 8);                
				}
			}
			
			if (linkGroup.equals("Positive"))
			{
				g.setPaint(POSITIVE_COLOUR);
			}
			else if (linkGroup.equals("Negative"))
			{
				g.setPaint(NEGATIVE_COLOUR);
			}
			else
			{
				g.setPaint(DEFAULT_COLOUR);
			}
			g.fill(ellipseSource);
		}
		if(!targetRole.equals(""))
		{
			// The target marker moves toward the source end in the same way; the example above
			// centres it at (24,32).
			if(targetEnd.getX() > sourceEnd.getX())
			{
				if(targetEnd.getY() < sourceEnd.getY())
				{
					ellipseTarget = new Ellipse2D.Double((targetEnd.getX() - newWidth) - 4, (targetEnd.getY() + newHeight) - 4, 8, 8);
				}
				else
				{
					ellipseTarget = new Ellipse2D.Double((targetEnd.getX() - newWidth) - 4, (targetEnd.getY() - newHeight) - 4, 8, 8);                
				}
			}
			else
			{
				if(targetEnd.getY() < sourceEnd.getY())
				{
					ellipseTarget = new Ellipse2D.Double((targetEnd.getX() + newWidth) - 4, (targetEnd.getY() + newHeight) - 4, 8, 8);
				}
				else
				{
					ellipseTarget = new Ellipse2D.Double((targetEnd.getX() + newWidth) - 4 , (targetEnd.getY() - newHeight) - 4, 8, 8);                
				}
			}


			if (linkGroup.equals("Positive"))
			{
				g.setPaint(POSITIVE_COLOUR);
			}
			else if (linkGroup.equals("Negative"))
			{
				g.setPaint(NEGATIVE_COLOUR);
			}
			else
			{
				g.setPaint(DEFAULT_COLOUR);
			}
			g.fill(ellipseTarget);
		}
		// Shapes are stored only when they are drawn, so an edge whose role is now empty keeps
		// whatever shape was set on it earlier.
		if(ellipseTarget != null)
		{
			edge.setTargetRole(ellipseTarget);
		}
		if(ellipseSource != null)
		{
			edge.setSourceRole(ellipseSource);
		}
	}


	/**
	 * Returns the other two corners of the axis-aligned rectangle that has the line as its
	 * diagonal: (x2, y1), then (x1, y2).
	 */
	private Point2D.Double[] getVertices(Line2D.Double line)
  {
	  Point2D.Double[] p = new Point2D.Double[2];
	  Point2D p1 = line.getP1();
	  Point2D p2 = line.getP2();
	  p[0] = new Point2D.Double(p2.getX(), p1.getY());
	  p[1] = new Point2D.Double(p1.getX(), p2.getY());
	  return p;
  }
    
}
