package cohere;

import javax.swing.JApplet;

import prefuse.util.ui.UILib;

/**
 * Hosts one CohereGraphView. The public methods below are the entry points the page's JavaScript
 * calls.
 */
public class CohereApplet extends JApplet {
	
	// Static variables
	public static String platform = System.getProperty("os.name");
	/**
	 * Set once in init from os.name. At most one of the three flags is true, and all stay false on
	 * other platforms. CohereControl reads isMac.
	 */
	public static boolean isMac = false;
	public static boolean isWindows = false;
	public static boolean isLinux = false;
	/**
	 * Static handle to the running applet. CohereControl uses it as the popup menu invoker and for
	 * JSObject.getWindow.
	 */
	public static JApplet ME = null;
	private static CohereGraphView view = null;
	
    //------------------------------------------------------------------------
    // Init Method	

    /**
     * Called by applet container to initialize the applet.  Detects the
     * platform, creates the graph view and sets the look and feel.
     */
	public void init() {
		
   	  // Static reference to this Java Applet
   	  ME = this;
   	  
   	  // Check which platform we're on for small differences!
   	  String os = platform.toLowerCase();
		// The first match wins, so only one flag is ever set.
		if ( os.indexOf("windows") != -1 ) { isWindows = true; }
		else if ( os.indexOf("mac") != -1 ) { isMac = true; }
		else if ( os.indexOf("linux") != -1 ) { isLinux = true; }
   	  
   	  // Add the Graph view item to this applet
   	  view = new CohereGraphView();
   	  add(view);
   	    	  
      UILib.setPlatformLookAndFeel();
	}  
	
   /**
     * Called by the applet container to allow applet initialization
    * to begin.
    */
    public void start() {
    	System.out.println("Applet starting.");
        super.start();
    }
    
    /**
     * Called by the applet container to indicate the applet page is
     * no longer to be displayed. Releases the graph view.
     */
    public void stop() {
    	
    	System.out.println("Applet stopping.");
    
    	// Perform a clean up
    	view = null;
    	
    	super.stop();
    }
    
    /**
     * Called by the applet container to free resources after an applet is
     * no longer to be used.
     */
    public void destroy() {    
    	System.out.println("Destroy method called.");
    	super.destroy();
    }

    //------------------------------------------------------------------------
    // Public Methods invoked by JavaScript
    
    public void setViewHeight(int h){
    	if ( view != null ) {
    		view.setSize(view.getSize().width,h);
    	}
    }
    
    public void setViewWidth(int w){
    	if ( view != null ) {
    		view.setSize(w,view.getSize().height);
    	}
    }
    
    public void prepareGraph(){
    	// stop() clears the view, so this builds a new one before preparing it.
    	if ( view == null ) {
    		view = new CohereGraphView();
    		// The new view takes the released one's place in the applet, laid out at once as at start
    		getContentPane().removeAll();
    		add(view);
    		validate();
    	}
    		
    	view.prepareGraph();
    	
    }
  
    public void removeNode(String nodeID){
    	if ( view != null ) {
    		view.removeNode(nodeID);
    	}
    }
    
    public void removeEdge(String tripleID){
    	if ( view != null ) {
    		view.removeEdge(tripleID);
    	}
    }
    
    public void addNode(String id, String label, String desc, String user, double creationDate){
    	
    	// Adding creates the view on demand through prepareGraph. Removes and updates do nothing
    	// while the view is null.
    	if ( view == null ) { prepareGraph(); }
    	
    	view.addNode(id, label, desc, user, creationDate);
    	
    }
    
    public void addEdge(
    		String tripleID, 
    		String nodeSourceID, 
    		String nodeTargetID, 
    		String linkGroup, 
    		String linkLabel,
    		double creationDate,
    		String user,
    		String sourceRole,
    		String targetRole){
    	
    	if ( view == null ) { prepareGraph(); }
    	
    	view.addEdge(tripleID, nodeSourceID, nodeTargetID, linkGroup, linkLabel, creationDate, user, sourceRole, targetRole);
    }
    
    public void displayGraph(){
    	if ( view != null ){
    		view.displayGraph();
    	}
    	// The applet is revalidated and repainted even when there is no view.
    	validate();
    	repaint();
    }
    
    public void updateNode(String id, String label, String desc){
    	if ( view != null ) {
    		view.updateNode(id, label, desc);
    	}
    }
    
    public void updateEdge(String tripleID, String nodeSourceID, String nodeTargetID, String linkGroup, String linkLabel, String sourceRole, String targetRole){
    	
    	if ( view != null ) {
    		view.updateEdge(tripleID, nodeSourceID, nodeTargetID, linkGroup, linkLabel, sourceRole, targetRole);
    	}
    }
}
