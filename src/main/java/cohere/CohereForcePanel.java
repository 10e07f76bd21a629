/*
 * Builds a white Swing panel that shows every tunable parameter of a prefuse force simulator as a
 * slider, with one tab per force and a button that stops the layout moving. Each slider carries
 * its force and parameter index as client properties, so one shared listener can write any slider
 * change straight back into that force. Sliders are also kept in a two-level table, keyed by the
 * force's short class name and then by parameter name, which the stop button uses to find the
 * gravity slider. Callers can append more tabs later through addBox.
 */
package cohere;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import prefuse.util.force.Force;
import prefuse.util.force.ForceSimulator;
import prefuse.util.force.NBodyForce;

public class CohereForcePanel extends JPanel {

    private ForcePanelChangeListener lstnr = new ForcePanelChangeListener();
    
    private ForceSimulator fsim;
    
    private JTabbedPane tabs = null;
    /**
     * Index of the next tab to be added, used to colour that tab's background; initUI and addBox
     * both increment it, so it stays equal to the number of tabs.
     */
    private int tabCount = 0;
    
    /**
     * Force short class name mapped to an inner Hashtable of parameter name to slider.
     */
    private Hashtable sliders = new Hashtable();
    
    public CohereForcePanel(ForceSimulator fsim) {
        this.fsim = fsim;
        this.setBackground(Color.WHITE);
        initUI();
    } 
    
    private void initUI() {
    	
    	this.setBackground(Color.WHITE);
    	
    	setLayout(new BorderLayout());
    	
    	tabs = new JTabbedPane();
    	tabs.setBackground(Color.WHITE);
    	
    	
    	// Set up the default stop graph moving button
    	JPanel buttonpanel = new JPanel();
    	buttonpanel.setBackground(Color.WHITE);
    	JButton button = new JButton("Stop Graph Moving");
    	button.setToolTipText("Stop graph moving by setting NBodyForce Gravitational Constant to 0");
    	button.addActionListener(new ActionListener(){
    		public void actionPerformed(ActionEvent evt) {
    			stopGraphMoving();
    		}
    	});
    	buttonpanel.add(button);
    	
    	
    	Force[] forces = fsim.getForces();
    	for ( int i = 0 ; i < forces.length ; i++ ){
    		Force f = forces[i];
    		
    		String name = f.getClass().getName();
    		// Keeps only the text after the last dot, so "prefuse.util.force.NBodyForce" becomes
    		// "NBodyForce"; a name with no dot stays whole because lastIndexOf returns -1 and the
    		// substring starts at 0.
    		name = name.substring( name.lastIndexOf(".")+1 );
    		
    		Box box = new Box( BoxLayout.Y_AXIS );
    		for ( int j = 0 ; j < f.getParameterCount() ; j++ ){
    			CohereValueSlider field = createSliderPanel(f, j);
    			if ( sliders.containsKey(name) ){
    				Hashtable inner = (Hashtable) sliders.get(name);
    				inner.put( f.getParameterName(j), field );
    			} else {
    				Hashtable inner = new Hashtable();
    				inner.put( f.getParameterName(j), field );
    				sliders.put( name, inner );
    			}
    			// One listener serves every slider, because it reads the target force and
    			// parameter from the slider itself.
    			field.addChangeListener(lstnr);
    			box.add(field);
    		}
    		tabs.addTab(name, box);
    		tabs.setBackgroundAt(tabCount, Color.WHITE);
    		tabCount++;
    	}    	

    	add(tabs, BorderLayout.WEST);
    	add(buttonpanel, BorderLayout.EAST);
    }

    /**
     * Stop the graph from moving by setting the NBodyForce Gravitational Constant to zero.
     */
    private void stopGraphMoving(){
    	
    	Force[] forces = fsim.getForces();
    	for ( int i = 0 ; i < forces.length ; i++ ){
    		Force f = forces[i];
    		if ( f instanceof NBodyForce ){

    			String name = f.getClass().getName();
    			name = name.substring( name.lastIndexOf(".")+1 );

    			if ( sliders.containsKey(name) ){
    				Hashtable inner = (Hashtable) sliders.get(name);
    				if ( inner.containsKey("GravitationalConstant") ){
    					CohereValueSlider s = (CohereValueSlider) inner.get("GravitationalConstant");
    					s.setValue(0);
    				}
    				// The force is zeroed directly, so gravity stops even when no
    				// "GravitationalConstant" slider was registered.
    				f.setParameter(NBodyForce.GRAVITATIONAL_CONST, 0.0f);
    			}
    		}
    	}
    }

    public void addBox(String title, Box b){
    	tabs.addTab(title, b);
		tabs.setBackgroundAt(tabCount, Color.WHITE);
		tabCount++;
    }

    private static CohereValueSlider createSliderPanel(Force f, int param) {
        double value = f.getParameter(param);
        double min = f.getMinValue(param);
        double max = f.getMaxValue(param);
        String name = f.getParameterName(param);
        
        CohereValueSlider s = new CohereValueSlider(name, min, max, value);
        // These properties are what ForcePanelChangeListener reads back, so both must be set on
        // every slider it listens to.
        s.putClientProperty("force", f);
        s.putClientProperty("param", new Integer(param));
        
        s.setPreferredSize(new Dimension(400, 30));
        s.setMaximumSize(new Dimension(400, 30));
        
        return s;
    }
    
    private static class ForcePanelChangeListener implements ChangeListener {
        public void stateChanged(ChangeEvent e) {
            CohereValueSlider s = (CohereValueSlider) e.getSource();
            // Narrowed to float because the force's setParameter takes a float value.
            float val = s.getValue().floatValue();
            Force f = (Force)s.getClientProperty("force");
            Integer p = (Integer)s.getClientProperty("param");
            f.setParameter(p.intValue(), val);
        }
    }
    
}
