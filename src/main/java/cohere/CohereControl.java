package cohere;

import java.awt.Point;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import javax.swing.JSplitPane;
import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

import prefuse.Display;
import prefuse.controls.ControlAdapter;
import prefuse.visual.VisualItem;
import prefuse.visual.tuple.TableNodeItem;

/**
 * A Control that shows role tooltips and menus for Cohere
 * graph items.
 */
public class CohereControl extends ControlAdapter {
  
	/**
	 * At most one role tooltip is shown at a time. Each field is set back to null once hidden, so
	 * the next entry can create a new popup.
	 */
	private Popup sourceTooltipPopup = null;
    private Popup targetTooltipPopup = null;
    
    private Popup nodeTooltipPopup = null;
    
    /**
     * Kept so that a right-click while the menu is visible does not open a second menu.
     */
    private CohereLinkPopupMenu linkMenu = null;
    
    private JSplitPane split = null;
    
    public CohereControl(JSplitPane split){
		super();
		this.split = split;
    }
	
    /**
     * A single right-click on an edge opens the link menu. On a node it passes the node's ID to
     * the page.
     */
    public void itemClicked(VisualItem item, MouseEvent e) {
    	
    	boolean isRight = SwingUtilities.isRightMouseButton(e);
		// On Mac, shift with button 3 or alt with button 1 also counts as a right-click.
		if ( CohereApplet.isMac ){
			if ( (e.getButton() == MouseEvent.BUTTON3 && e.isShiftDown())
					||
					(e.getButton() == MouseEvent.BUTTON1 && e.isAltDown()) ){
				isRight = true;
			}
		}

        if ( e.getClickCount() == 1 && isRight ) {
        	
        	// Check whether it is an edge and display link
        	if ( item instanceof CohereTableEdgeItem ){
        		
        		// Show the link popup menu
        		if ( linkMenu == null || !linkMenu.isVisible() ){
        			linkMenu = new CohereLinkPopupMenu(item);
        			

        			// The menu is shown relative to the applet, so the point is moved down by the
        			// top pane's height and then offset by 10. For example, a click at (50,30)
        			// with a 200 px top pane gives (60,240).
        			Point real = e.getPoint();
        			real.y += split.getTopComponent().getHeight();
        			real.x += 10;
        			real.y += 10;

        			linkMenu.show(CohereApplet.ME, real.x, real.y);
        		}

        	// Otherwise select the idea in the page
        	} else if ( item instanceof TableNodeItem ) {
        		// A quote in the ID becomes \' so the eval string stays intact. A null ID reaches
        		// the page as the text null.
        		if (item.canGet("Node ID", String.class)) {
        			
                    // Get the Cohere ID for the resource
                    String id = (String) item.get("Node ID");
                    
                    // Handle on the Java plugin for UI communication
                    JSObject win = JSObject.getWindow(CohereApplet.ME);
                    
                    // Escape the ID so it stays inside the JavaScript string literal
                    String safeId = id == null ? null : id.replace("\\", "\\\\").replace("'", "\\'");
                    
                    // Select the idea in the page
                    win.eval("setIdea('" + safeId + "')");         		
        		}
        	}
        }
    }
  
    /**
     * Tooltips are only decided on entry. Moving within the same edge does not re-check the roles.
     */
    public void itemEntered(VisualItem item, MouseEvent e) {

    	// For edges check whether over roles and display tooltip
    	if ( item instanceof CohereTableEdgeItem ){
    		
    		CohereTableEdgeItem edge = (CohereTableEdgeItem) item;
    		
    		Display display = (Display)e.getSource();
    		
    		// The role shapes are tested in absolute coordinates, so the mouse point is converted
    		// past any pan or zoom.
    		Point2D absPoint = display.getAbsoluteCoordinate(e.getPoint(), null);

    		// Whether we displayed a tooltip
    		boolean drawn = false;
    		
    		// Check whether we're over the source role
    		Shape sourceRole = edge.getSourceRole();
    		if ( sourceRole != null && sourceRole.contains(absPoint) ){
    			
    			// Check if the source role has been initialised
        		if (item.canGet("Source Role", String.class)) {

        			String sourceRoleString = (String) item.get("Source Role");
        			
        			// An empty role shows nothing and falls through to the target check.
        			if ( !sourceRoleString.equals("") ){

        				if ( targetTooltipPopup != null ){
        					targetTooltipPopup.hide();
        					targetTooltipPopup = null;
        				}
        				
        				// If a source popup is already showing, drawn stays false. The target
        				// check then runs, and failing that, hideAll closes it.
        				if ( sourceTooltipPopup == null ){

        					// Create the popup factory
        					PopupFactory popupFactory = PopupFactory.getSharedInstance();

        					// Get the tooltip
        					JToolTip toolTip = display.createToolTip();
        					toolTip.setTipText(sourceRoleString);

        					// Calculate its position
        					Point point = new Point( e.getX()+10, e.getY() );
        					// PopupFactory takes screen coordinates. With the later +10, the tip
        					// sits 20 px right of and 10 px below the cursor.
        					SwingUtilities.convertPointToScreen( point, display );

        					// Create and display the popup
        					sourceTooltipPopup = popupFactory.getPopup(
        							display, 
        							toolTip, 
        							point.x+10, 
        							point.y+10
        					);
        					sourceTooltipPopup.show();
        					
        					drawn = true;
        				}
        			}
        		}
    		}
    		
    		// If we haven't drawn anything make sure to check the target
    		if ( !drawn ) {

        		// Check whether we're over the target role
        		Shape targetRole = edge.getTargetRole();
        		if ( targetRole != null && targetRole.contains(absPoint) ){

        			// Check if the target role has been initialised
        			if (item.canGet("Target Role", String.class)) {

        				String targetRoleString = (String) item.get("Target Role");

        				if ( !targetRoleString.equals("") ){

            				if ( sourceTooltipPopup != null ){
            					sourceTooltipPopup.hide();
            					sourceTooltipPopup = null;
            				}
            				
            				if ( targetTooltipPopup == null ){
                				// Create the popup factory
                				PopupFactory popupFactory = PopupFactory.getSharedInstance();

                				// Get the tooltip
                				JToolTip toolTip = display.createToolTip();
                				toolTip.setTipText(targetRoleString);

                				// Calculate its position
                				Point point = new Point( e.getX()+10, e.getY() );
                				SwingUtilities.convertPointToScreen( point, display );

                				// Create and display the popup
                				targetTooltipPopup = popupFactory.getPopup(
                						display, 
                						toolTip, 
                						point.x+10, 
                						point.y+10
                				);
                				targetTooltipPopup.show();
                				
                				drawn = true;
            				}
        				}
        			}
        		}
    		}
    		
    		// If we haven't drawn anything make sure all popups are hidden now
    		if ( !drawn ) {
    			// Closes any leftover tooltip when the pointer is over neither role.
    			hideAll();
    		}
    	
    	} else {
    		if ( item instanceof TableNodeItem ){
    		}
    	}
    }
    
    /**
     * Leaving an edge always closes both role tooltips.
     */
    public void itemExited(VisualItem item, MouseEvent e) {
    	
    	// If leaving an edge just make sure the popups are hidden
    	if ( item instanceof CohereTableEdgeItem ){
    		hideAll();
    	}
    }

    private void hideAll(){
    	// Close any popups currently shown
		if ( targetTooltipPopup != null ){
			targetTooltipPopup.hide();
			targetTooltipPopup = null;
		}
		if ( sourceTooltipPopup != null ){
			sourceTooltipPopup.hide();
			sourceTooltipPopup = null;
		}
    }
}
